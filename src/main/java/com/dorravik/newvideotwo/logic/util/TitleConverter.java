/*
 * Cleans channel titles for display and builds English titles by greedy replacement from a word
 * table. Both methods are static, keep no state beyond the table built at class load, and return
 * null for null.
 */
package com.dorravik.newvideotwo.logic.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Channel titles: a tidy display title, and an English one from a small word table.
 */
public class TitleConverter {
    /**
     * Checked in this order. Only the first tag found at the end is removed, and the match is
     * case-sensitive.
     */
    private static final String[] QUALITY_TAGS = {"高清", "超清", "标清", "HD", "SD"};
    /**
     * Insertion order is kept so that, where two keys could match at the same place, the one put
     * first wins.
     */
    private static final Map<String, String> WORDS = new LinkedHashMap<String, String>();

    static {
        WORDS.put("卫视", "TV");
        WORDS.put("频道", "Channel");
        WORDS.put("综合", "General");
        WORDS.put("财经", "Finance");
        WORDS.put("体育", "Sports");
        WORDS.put("电影", "Movie");
        WORDS.put("少儿", "Kids");
        WORDS.put("纪录", "Documentary");
        WORDS.put("新闻", "News");
        WORDS.put("备用", "Backup");
        WORDS.put("湖南", "Hunan");
        WORDS.put("浙江", "Zhejiang");
        WORDS.put("东方", "Dragon");
        WORDS.put("北京", "Beijing");
        WORDS.put("江苏", "Jiangsu");
        WORDS.put("深圳", "Shenzhen");
        WORDS.put("广东", "Guangdong");
        WORDS.put("重庆", "Chongqing");
    }

    /** Trims, collapses blanks and drops a trailing quality tag such as 高清. */
    public static String convertTitle(String title) {
        if (title == null) {
            return null;
        }
        // Example: "  湖南卫视  高清 " becomes "湖南卫视 高清" here, and "湖南卫视" after the tag loop.
        String result = title.trim().replaceAll("\\s+", " ");
        for (String tag : QUALITY_TAGS) {
            // The length test keeps a title that is nothing but a tag, such as HD, instead of
            // emptying it.
            if (result.length() > tag.length() && result.endsWith(tag)) {
                result = result.substring(0, result.length() - tag.length()).trim();
                break;
            }
        }
        return result;
    }

    /** Translates the known words of the title; unknown words are kept as they are. */
    public static String convertTitleEn(String title) {
        if (title == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        StringBuilder unknown = new StringBuilder();
        String text = title.trim();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A blank ends any pending unknown word. Repeated blanks add nothing, since appendWord
            // skips empty words.
            if (Character.isWhitespace(c)) {
                appendWord(result, unknown);
                i++;
                continue;
            }
            String match = null;
            // Tries each known word at position i; the first key in table order that starts there
            // is taken.
            for (String word : WORDS.keySet()) {
                if (text.startsWith(word, i)) {
                    match = word;
                    break;
                }
            }
            if (match == null) {
                // Unmatched characters gather into one word, so XYZ新闻 becomes XYZ News.
                unknown.append(c);
                i++;
            } else {
                appendWord(result, unknown);
                // Example: 湖南卫视 高清 gives Hunan, then TV, then the unknown 高清, joined as Hunan TV
                // 高清.
                appendWord(result, new StringBuilder(WORDS.get(match)));
                i += match.length();
            }
        }
        appendWord(result, unknown);
        return result.toString();
    }

    /**
     * Adds the word with one separating space when result already has text, then clears the word
     * so the same buffer can collect the next one. An empty word is ignored.
     */
    private static void appendWord(StringBuilder result, StringBuilder word) {
        if (word.length() > 0) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(word);
            word.setLength(0);
        }
    }
}
