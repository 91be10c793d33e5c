/*
 * Builds and rewrites payment QR payloads, which are runs of fields made of a tag, a two-digit
 * length and a value, closed by a checksum field. tlv encodes one field, fields parses a run of
 * them, and crc with finish appends the checksum. promptpay assembles a new payload from an ID and
 * an amount. imported checks a scanned payload, parses it, sets its type and amount fields, and
 * re-encodes it with a fresh checksum.
 */
package com.evratix.line;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class PaymentQr
{
    /**
     * Example: tlv("54","12.50") gives "540512.50". The length has only two digits, so values
     * longer than 99 characters are refused.
     */
    static String tlv(String tag,String value)
    {
        if(value.length() > 99)
            throw new IllegalArgumentException("QR ยาวเกินขอบเขต");
        return tag + String.format(Locale.US,"%02d",value.length()) + value;
    }

    /** CRC-16 with polynomial 0x1021 and initial value 0xFFFF. */
    public static String crc(String text)
    {
        // Each byte is XORed into the high byte, then shifted out one bit at a time, folding in
        // the polynomial whenever the top bit drops off. The mask keeps the register at 16 bits,
        // and the result is four uppercase hex digits.
        int crc = 0xFFFF;
        for(byte value : text.getBytes(StandardCharsets.UTF_8))
        {
            crc ^= (value & 0xFF) << 8;
            for(int bit = 0; bit < 8; bit++)
            {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                crc &= 0xFFFF;
            }
        }
        return String.format(Locale.US,"%04X",crc);
    }

    static String finish(String content)
    {
        // The checksum field header is appended before computing, so the checksum covers it; the
        // four hex digits then fill the declared length of 04.
        content += "6304";
        return content + crc(content);
    }

    public static String promptpay(String idRaw,long cents)
    {
        // Spaces and dashes are dropped first. A 10-digit ID beginning with 0 loses that 0 and
        // gets the fixed 0066 prefix under sub-tag 01, while a 13-digit ID goes under sub-tag 02
        // unchanged.
        String id = idRaw.replaceAll("[ -]","");
        String merchant;
        if(id.matches("0[0-9]{9}"))
            merchant = tlv("01","0066" + id.substring(1));
        else if(id.matches("[0-9]{13}"))
            merchant = tlv("02",id);
        else
            throw new IllegalArgumentException(
                "กรอกเบอร์พร้อมเพย์ 10 หลัก หรือเลขพร้อมเพย์ 13 หลัก");
        if(cents <= 0)
            throw new IllegalArgumentException("ยอดโอนต้องมากกว่า 0");
        // The literals are pre-encoded fields: tag 00 = "01", tag 01 = "12", tag 58 = "TH" and tag
        // 53 = "764", the same values that imported checks for or writes. For example, 1250 cents
        // appends "540512.50".
        String content = "000201010212" +
            tlv("29",tlv("00","A000000677010111") + merchant) +
            "5802TH5303764" + tlv("54",Money.raw(cents));
        return finish(content);
    }

    /**
     * Reads fields left to right into an insertion-ordered map. Each field needs a four-digit
     * header, must fit in the remaining text and must not repeat a tag, or bad() is thrown.
     * Example: "000201010211" gives {00="01", 01="11"}, and an empty string gives an empty map.
     */
    static LinkedHashMap<String,String> fields(String source)
    {
        LinkedHashMap<String,String> values = new LinkedHashMap<>();
        int cursor = 0;
        while(cursor < source.length())
        {
            int valueStart = cursor + 4;
            if(valueStart > source.length() ||
                !source.substring(cursor,valueStart).matches("[0-9]{4}"))
                throw bad();
            String tag = source.substring(cursor,cursor + 2);
            int length = Integer.parseInt(source.substring(cursor + 2,valueStart));
            cursor = valueStart + length;
            if(cursor > source.length() || values.containsKey(tag))
                throw bad();
            values.put(tag,source.substring(valueStart,cursor));
        }
        return values;
    }

    /**
     * Returned, not thrown, so each caller writes throw bad(); every rejection shows the same
     * message.
     */
    static IllegalArgumentException bad()
    {
        return new IllegalArgumentException(
            "QR นี้ไม่รองรับการใส่ยอด กรุณาใช้ QR ร้านค้าแบบคงที่หรือพร้อมเพย์");
    }

    /** Accepts a static Thai QR (tag 29 or 30) and rebuilds it as a dynamic QR carrying the given amount. */
    public static String imported(String source,long cents)
    {
        String qr = source.trim();
        // The last eight characters must be "6304" followed by a checksum. The checksum is
        // recomputed over everything before the final four characters, which includes that header
        // just as finish builds it, and hex case is ignored.
        if(!qr.matches("[\\x20-\\x7E]+") || qr.length() > 2000 || qr.length() < 12 ||
            !qr.substring(qr.length() - 8,qr.length() - 4).equals("6304") ||
            !crc(qr.substring(0,qr.length() - 4))
                .equalsIgnoreCase(qr.substring(qr.length() - 4)))
            throw bad();
        LinkedHashMap<String,String> map = fields(qr);
        // The whole payload, checksum field included, must parse. Its type field must be "11", and
        // payloads carrying tag 55, 56 or 57 are refused.
        if(!"01".equals(map.get("00")) || !"11".equals(map.get("01")) ||
            !"764".equals(map.get("53")) || !"TH".equals(map.get("58")) ||
            map.containsKey("55") || map.containsKey("56") || map.containsKey("57"))
            throw bad();

        // Tag 29 is chosen when both are present. Its value is parsed as a nested field list that
        // must carry the expected identifier plus at least one of sub-tags 01 to 03, while tag 30
        // needs both 01 and 02.
        String tag = map.containsKey("29") ? "29" :
            (map.containsKey("30") ? "30" : "");
        if(tag.isEmpty())
            throw bad();
        Map<String,String> account = fields(map.get(tag));
        String aid = account.get("00");
        if(tag.equals("29") && (!"A000000677010111".equals(aid) ||
            (!account.containsKey("01") && !account.containsKey("02") &&
            !account.containsKey("03"))))
            throw bad();
        if(tag.equals("30") && (!"A000000677010112".equals(aid) ||
            !account.containsKey("01") || !account.containsKey("02")))
            throw bad();
        if(cents <= 0)
            throw bad();

        // The type becomes "12", the amount is set or replaced, and the old checksum field is
        // dropped so that finish can append a fresh one at the end.
        map.put("01","12");
        map.put("54",Money.raw(cents));
        map.remove("63");
        // Two-digit tags sort as strings in numeric order, so the fields are written in ascending
        // tag order, with parsed values keeping lengths that fit tlv's two-digit limit.
        TreeMap<String,String> ordered = new TreeMap<>(map);
        StringBuilder content = new StringBuilder();
        for(Map.Entry<String,String> item : ordered.entrySet())
            content.append(tlv(item.getKey(),item.getValue()));
        return finish(content.toString());
    }
}
