package com.minonix.iportal.util;

import com.minonix.iportal.db.user.Friend;

import java.util.Comparator;

public class PinyinComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        String py1 = PingYinUtil.getPingYin(((Friend)o1).getRemark());
        String py2 = PingYinUtil.getPingYin(((Friend)o2).getRemark());

        return py1.compareTo(py2);
    }

}
