/*
 * Defines the emoji set as two parallel fixed lists, names and drawables, paired by index. The two
 * lists must stay the same length and in step when emojis are added.
 */
package com.bellatro.meets.uitls;

import com.bellatro.meets.R;
import com.bellatro.meets.modle.EmojiModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The emoji set. Names and pictures are parallel lists: the same index gives the same emoji.
 */
public class EmojiUtils {

    private static final List<String> nameArray = Arrays.asList(
            "[微笑]", "[大笑]", "[害羞]", "[流泪]", "[生气]", "[惊讶]", "[点赞]", "[爱心]");

    private static final List<Integer> emojiArray = Arrays.asList(
            R.drawable.emoji_01, R.drawable.emoji_02, R.drawable.emoji_03, R.drawable.emoji_04,
            R.drawable.emoji_05, R.drawable.emoji_06, R.drawable.emoji_07, R.drawable.emoji_08);

    public static List<String> getNameArray() {
        return nameArray;
    }

    public static List<Integer> getEmojiArray() {
        return emojiArray;
    }

    public static List<EmojiModel> getAllEmojiList() {
        // A new list is built on each call, so callers such as EmojiGridAdapter can slice it
        // freely.
        List<EmojiModel> list = new ArrayList<>();
        // The loop is driven by the name list, so each name needs a drawable at the same index.
        for (int i = 0; i < nameArray.size(); i++) {
            list.add(new EmojiModel(nameArray.get(i), emojiArray.get(i)));
        }
        return list;
    }
}
