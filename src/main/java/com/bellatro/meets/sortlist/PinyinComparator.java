/*
 * Compares friends by their sortLetters strings, so that "#" sorts after every other letter.
 */
package com.bellatro.meets.sortlist;

import com.bellatro.meets.modle.FriendList;

import java.util.Comparator;

/**
 * Orders friends by their sort letter, with "#" after A to Z.
 */
public class PinyinComparator implements Comparator<FriendList.Friend> {

    @Override
    public int compare(FriendList.Friend o1, FriendList.Friend o2) {
        // Equal letters are checked first, so two "#" friends compare as 0 and not as 1. The final
        // compareTo then orders "A" to "Z" as plain strings.
        if (o1.getSortLetters().equals(o2.getSortLetters())) {
            return 0;
        } else if (o1.getSortLetters().equals("#")) {
            return 1;
        } else if (o2.getSortLetters().equals("#")) {
            return -1;
        }
        return o1.getSortLetters().compareTo(o2.getSortLetters());
    }
}
