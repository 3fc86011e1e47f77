/*
 * Stand-in for com.wireguard.config.InetNetwork: a numeric address with its prefix length.
 */
package com.wireguard.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class InetNetwork {
    private final InetAddress address;
    private final int mask;

    private InetNetwork(InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    /** Parses an IPv4 or IPv6 literal, never a host name; no name is looked up. */
    static InetAddress parseAddress(String value) {
        String text = value.trim();
        boolean v4 = text.matches("(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])){3}");
        boolean v6 = text.contains(":") && text.matches("[0-9a-fA-F:.]+");
        if (!v4 && !v6) throw new IllegalArgumentException("Некорректный адрес: " + value);
        try {
            return InetAddress.getByName(text);
        } catch (UnknownHostException error) {
            throw new IllegalArgumentException("Некорректный адрес: " + value, error);
        }
    }

    /**
     * Malformed input throws IllegalArgumentException here, whereas the library's parse declares
     * the checked com.wireguard.config.ParseException.
     */
    public static InetNetwork parse(String value) {
        String text = value.trim();
        int slash = text.indexOf('/');
        InetAddress address = parseAddress(slash < 0 ? text : text.substring(0, slash));
        int maximum = address.getAddress().length * 8;
        int mask;
        try {
            mask = slash < 0 ? maximum : Integer.parseInt(text.substring(slash + 1));
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Некорректная сеть: " + value, error);
        }
        if (mask < 0 || mask > maximum) throw new IllegalArgumentException("Некорректная сеть: " + value);
        return new InetNetwork(address, mask);
    }

    static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        for (String item : list.split(",")) {
            if (item.trim().isEmpty()) throw new IllegalArgumentException("Пустой элемент списка: " + list);
            items.add(item.trim());
        }
        return items;
    }

}
