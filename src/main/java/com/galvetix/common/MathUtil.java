/*
 * Small numeric helpers: choosing the smallest positive of two or three ints, converting
 * big-endian byte arrays through BigInteger into signed or unsigned numbers, evaluating integer
 * arithmetic strings, trimming zeros from decimal text, and producing random numbers and digit
 * strings from one lazily created shared SecureRandom. eval and eval0 work together: eval finds
 * the first operator to apply, and eval0 applies it, splices the result back into the text and
 * recurses until no operator remains.
 */
package com.galvetix.common;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * 数値計算のユーティリティクラス
 */
public class MathUtil {
    
    /**
     * 引数の中から正の数で最小の数字を返す。全ての値が負数だった場合、第2引数の値が返る。
     * @param   val1
     * @param   val2
     * @return  最小の値
     */
    public static int minPositive(int val1, int val2) {
        // minPositive(3, 5) is 3 and minPositive(-1, 5) is 5; when val1 is not positive, val2 is
        // returned as is, so minPositive(0, -2) is -2.
        return ((val1 > 0) && (val1 < val2 || val2 <= 0)) ? val1 : val2;
    }

    /**
     * 引数の中から正の数で最小の数字を返す。全ての値が負数だった場合、第3引数の値が返る。
     * @param   val1
     * @param   val2
     * @param   val3
     * @return  最小の値
     */
    public static int minPositive(int val1, int val2, int val3) {
        // val1 wins only if it is positive and below every positive competitor; minPositive(4, 0,
        // 2) is 2.
        if((val1 > 0) && (val1 < val2 || val2 <= 0) && (val1 < val3 || val3 <= 0)) {
            return val1;
        }
        if((val2 > 0) && (val2 < val3 || val3 <= 0)) {
            return val2;
        }
        return val3;
    }

    /**
     * byte配列を非符号付き数字の文字列に変換
     * @param arg
     * @return String
     */
    public static String unsignedNumberString(byte[] arg) {
        // The extra leading zero byte keeps BigInteger from reading the top bit as a sign, so
        // {0xFF} gives "255" rather than "-1".
        byte[] dummy = new byte[arg.length + 1];
        dummy[0] = (byte)0;
        System.arraycopy(arg, 0, dummy, 1, arg.length);
        return new BigInteger(dummy).toString();
    }

    /**
     * byte配列を非符号付き数字の文字列に変換
     * @param arg
     * @return String
     */
    public static String unsignedNumberString(byte[] arg, int offset, int length) {
        // Only length is clamped; an offset that pushes the range past the end makes arraycopy
        // throw IndexOutOfBoundsException.
        length = (length > arg.length)? arg.length: length;
        byte[] dummy = new byte[length + 1];
        dummy[0] = (byte)0;
        System.arraycopy(arg, offset, dummy, 1, length);
        return new BigInteger(dummy).toString();
    }
    
    /**
     * byte配列を符号付きlongに変換
     * @param arg
     * @return long
     */
    public static long toLong(byte[] arg) {
        // BigInteger reads the bytes as big-endian two's complement and longValue keeps the low 64
        // bits, so {0xFF, 0xFE} gives -2; an empty array throws NumberFormatException.
        return new BigInteger(arg).longValue();
    }

    /**
     * byte配列を符号付きlongに変換
     * @param arg
     * @return long
     */
    public static long toLong(byte[] arg,int offset,int length) {
        length = (length>arg.length)?arg.length:length;
        byte[] dummy = new byte[length];
        System.arraycopy(arg,offset, dummy, 0, length);
        return new BigInteger(dummy).longValue();
    }

    /**
     * byte配列を符号付きintに変換
     * @param arg
     * @return int
     */
    public static int toInteger(byte[] arg) {
        return new BigInteger(arg).intValue();
    }
    
    /**
     * byte配列を符号付きintに変換
     * @param arg
     * @return int
     */
    public static int toInteger(byte[] arg, int offset, int length) {
        length = (length>arg.length)?arg.length:length;
        byte[] dummy = new byte[length];
        System.arraycopy(arg,offset, dummy, 0, length);
        return new BigInteger(dummy).intValue();
    }
    
    /**
     * byte配列を符号なしintに変換
     * @param arg
     * @return int
     */
    public static int toUnsignedInteger(byte[] arg) {
        // Signum 1 treats the bytes as a magnitude, so {0xFF, 0xFF} gives 65535, yet four bytes
        // with the top bit set still wrap to a negative int.
        return new BigInteger(1, arg).intValue();
    }
    
    /**
     * byte配列を符号なしintに変換
     * @param arg
     * @return int
     */
    public static int toUnsignedInteger(byte[] arg, int offset, int length) {
        length = (length>arg.length)?arg.length:length;
        byte[] dummy = new byte[length];
        System.arraycopy(arg,offset,dummy,0,length);
        return new BigInteger(1,dummy).intValue();
    }
    
    /**
     * 文字列の演算
     * @param cal
     * @return long
     */
    public static long eval(String cal) throws Exception {
        int idx;

        // Operators are applied in the order % / * - +, each time at its leftmost position. A minus
        // at index 0 or right after another operator is a sign. "2+3*4" becomes "2+12" and then 14.
        if ((idx = cal.indexOf('%')) > 0) {
            return eval0(idx, cal);
        } else if ((idx = cal.indexOf('/')) > 0) {
            return eval0(idx, cal);
        } else if ((idx = cal.indexOf('*')) > 0) {
            return eval0(idx, cal);
        } else if ((idx = indexOfMinus(cal)) > 0) {
            return eval0(idx, cal);
        } else if ((idx = cal.indexOf('+')) > 0) {
            return eval0(idx, cal);
        }
        // With no operator past index 0 the whole trimmed text must be a long, so "-7" parses
        // directly and anything else throws NumberFormatException.
        return Long.parseLong(cal.trim());
    }

    /**
     * 指定位置の演算子で計算し、残りの式を再帰的に評価
     */
    private static long eval0(int idx, String str) throws Exception {
        int b;
        for (b = idx - 1; b >= 0; b--) {
            char tmp = str.charAt(b);
            if (tmp == '%' || tmp == '/' || tmp == '*' || tmp == '-' || tmp == '+') {
                // In "2*-3-4" the * is applied first to 2 and -3, the text becomes "-6-4", and in
                // the next round this check sees the leading minus as a sign, so the left operand
                // is -6 and the result is -10.
                if (tmp == '-' && isSign(str, b)) {
                    b--;
                }
                break;
            }
        }
        b++;
        long i1 = Long.parseLong(str.substring(b, idx).trim());

        int l = str.length();
        int e;
        for (e = idx + 1; e < l; e++) {
            char tmp = str.charAt(e);
            // A minus directly after the operator is a sign and belongs to the right operand, so
            // the scan skips it.
            if (tmp == '-' && isSign(str, e)) {
                continue;
            }
            if (tmp == '%' || tmp == '/' || tmp == '*' || tmp == '-' || tmp == '+') {
                break;
            }
        }
        long i2 = Long.parseLong(str.substring(idx + 1, e).trim());
        
        char ope = str.charAt(idx);
        if (ope == '%') {
            i1 = i1 % i2;
        } else if (ope == '/') {
            i1 = i1 / i2;
        } else if (ope == '*') {
            i1 = i1 * i2;
        } else if (ope == '-') {
            i1 = i1 - i2;
        } else if (ope == '+') {
            i1 = i1 + i2;
        }

        // Splicing the result back in as text lets the next round treat a negative result like any
        // other signed number.
        String newstr = str.substring(0, b) + i1 + str.substring(e);
        if ((idx = newstr.indexOf('%')) > 0) {
            return eval0(idx, newstr);
        } else if ((idx = newstr.indexOf('/')) > 0) {
            return eval0(idx, newstr);
        } else if ((idx = newstr.indexOf('*')) > 0) {
            return eval0(idx, newstr);
        } else if ((idx = indexOfMinus(newstr)) > 0) {
            return eval0(idx, newstr);
        } else if ((idx = newstr.indexOf('+')) > 0) {
            return eval0(idx, newstr);
        }
        return i1;
    }

    private static boolean isSign(String s, int i) {
        String head = s.substring(0, i).trim();
        // A minus counts as a sign when only spaces precede it or when the last non-space
        // character before it is an operator.
        return head.length() == 0 || "%/*-+".indexOf(head.charAt(head.length() - 1)) >= 0;
    }

    private static int indexOfMinus(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '-' && !isSign(s, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Trims to the minimum length.
     * @param str
     * @return String
     */
    public static String trim(String str) {
        // Drops leading zeros but keeps one before a decimal point, then trailing fraction zeros
        // and a bare point: "007.500" becomes "7.5", "0.50" becomes "0.5", "12.000" becomes "12"
        // and "000" becomes "0".
        String dummy = str.trim();
        int s, len = dummy.length();
        int last = len - 1;
        for (s = 0; s < last; s++) {
            char ch = dummy.charAt(s);
            if (ch == '.') {
                if (s != 0) s--;
                break;
            }
            if (ch != '0') break;
        }
        dummy = dummy.substring(s);
        int dot = dummy.lastIndexOf('.');
        if (dot >= 0) {
            len = dummy.length() - 1;
            for (s = len; s > dot; s--) {
                if (dummy.charAt(s) != '0') {
                    if (s == len) {
                        return dummy;
                    }
                    return dummy.substring(0, s + 1);
                }
            }
            return dummy.substring(0, dot);
        }
        return dummy;
    }
    
    static Random rndObj = null;
    
    /**
     * 共有のRandomインスタンスを取得
     */
    synchronized public static Random getRandomObject() {
        // synchronized makes concurrent first calls create a single instance that all callers then
        // share.
        if ( rndObj==null ) {
            rndObj = new SecureRandom();
        }
        return rndObj;
    }
    
    /**
     * 0以上の乱数を取得
     * @return long
     */
    public static long rand() {
        long l = MathUtil.getRandomObject().nextLong();
        return (l < 0)? l*=-1: l;
    }

    /**
     * 0 <= x <  mod の乱数を取得
     * @return long
     */
    public static long rand(long mod) {
        // mod must be nonzero, since a remainder by zero throws ArithmeticException.
        return MathUtil.rand()%mod;
    }
    
    /**
     * 0以上の乱数を取得
     * @return int
     */
    public static int randInt() {
        int l = MathUtil.getRandomObject().nextInt();
        return (l < 0)? l*=-1: l;
    }

    /**
     * 0 <= x <  mod の乱数を取得
     * @return int
     */
    public static int randInt(int mod) {
        return MathUtil.randInt()%mod;
    }
    /**
     * 数字のみの乱数文字列を取得
     * @return String
     */
    public static String randstr(int len) {
        byte[] b = new byte[len];
        MathUtil.getRandomObject().nextBytes(b);
        while(len-->0) {
            // Negative bytes are shifted up by 128 into 0..127 and then reduced modulo 10, so a
            // byte of -100 becomes 28 and then the digit 8; len 0 yields an empty string.
            if ( b[len]<0){
               b[len]+=128; // 0 <= b[len] <  128 とする
            }
            b[len]=(byte)((int)b[len]%10+'0'); // '0'-'9'に変換
        }
        return new String(b);
    }
    
    


}
