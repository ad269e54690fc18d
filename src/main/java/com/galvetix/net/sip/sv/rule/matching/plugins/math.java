package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.common.MathUtil;
import com.galvetix.net.sip.SIPpacket;

import java.util.Properties;
import java.util.Random;

/**
 * Rule functions of the math group. Each takes the rule arguments as strings and ignores the
 * packet and properties.
 */
public class math  {
	/**
	 * Created on the first call to rand and seeded with the current time.
	 */
	static Random rndObj = null;
	
	// @plugin math 分類
	// ------------
	// @name min
	// @desc 指定された引数の最小値を返します.
	// @args DAT1 DAT2 DAT3 ...引数
	// @eg (math.min "ccc" "10" "9.345" ...)  => 9.345
	public static String min(String[] args,SIPpacket packet,Properties prop) throws Exception {
		// Arguments that do not parse as numbers, including null entries, are skipped. If none
		// parse, the result is null, e.g. ("ccc" "10" "9.345") gives 9.345.
		if (args==null) return null;
		int cnt = args.length;
		double min = Double.MAX_VALUE;
		boolean bOK = false;
		for (int i=0;i<cnt;i++) {
			try {
				double test = Double.parseDouble(args[i]);
				// Uses <= so that an argument equal to Double.MAX_VALUE still counts as found.
				if (test<=min) {
					min = test;
					bOK = true;
				}
			} catch (Exception e) {}
		}
		if (bOK) return MathUtil.trim(String.valueOf(min));
		return null;
	}
	

	
	// @name max
	// @desc 指定された引数の最大値を返します.
	// @args DAT1 DAT2 DAT3 ...引数
	// @eg (math.max "aaa" "9" "10.456" ...) => 10.456
	public static String max(String[] args,SIPpacket packet,Properties prop) throws Exception {
		if (args==null) return null;
		int cnt = args.length;
		// -Double.MAX_VALUE is the most negative finite double; Double.MIN_VALUE would be the
		// smallest positive one.
		double max = -Double.MAX_VALUE;
		boolean bOK = false;
		for (int i=0;i<cnt;i++) {
			try {
				double test = Double.parseDouble(args[i]);
				// Uses >= so that an argument equal to -Double.MAX_VALUE still counts as found.
				if (test>=max) {
					max = test;
					bOK = true;
				}
			} catch (Exception e) {}
		}
		if (bOK) return MathUtil.trim(String.valueOf(max));
		return null;
	}
	

	
	// @name eval
	// @desc 指定された数式を計算式として評価し、結果を文字列として返します.
	// @args DAT 算式
	public static String eval(String[] args,SIPpacket packet,Properties prop) throws Exception {
		// Any failure while evaluating the expression returns null.
		if (args==null || args[0]==null) return null;
		String ret = null;
		try {
			String val = String.valueOf(MathUtil.eval(args[0]));
			ret = MathUtil.trim(val);
		} catch (Exception e) {}
		return ret;
	}
	

	
	// @name rand
	// @desc 乱数を生成し、文字列として返します.
	// @args DAT1 DAT2 ... : DAT1とDAT2の間の乱数。引数が指定されない場合、0から2の31乗ー１までの乱数を生成します.
	// @eg (math.rand n1 n2) => 範囲内の乱数
	// @eg (math.rand) => 0から2の31乗-1までの乱数
	public static String rand(String[] args,SIPpacket packet,Properties prop) throws Exception {
		if (rndObj==null) rndObj = new Random(System.currentTimeMillis());
		int num1,num2,tmp;
		if (args==null) {
			// nextInt() may return a negative value, so a negative draw has its sign flipped.
			num2 = rndObj.nextInt();
			if (num2<0) num2 = num2*(-1);
			return String.valueOf(num2);
		} else {
			if (args.length<2 || args[0]==null || args[1]==null) return null;
			try {
				num1 = Integer.parseInt(args[0]);
				num2 = Integer.parseInt(args[1]);
				// The bounds may be given in either order. The result lies in [low, high) because
				// nextInt(n) excludes n, e.g. (rand 10 5) gives 5 to 9. Equal bounds make
				// nextInt(0) throw, which returns null.
				if (num1>num2) {
					tmp = num1; num1 = num2; num2 = tmp;
				}
				long range = (long)num2 - num1;
				if (range <= Integer.MAX_VALUE) return String.valueOf(rndObj.nextInt((int)range)+num1);
				do { tmp = rndObj.nextInt(); } while (tmp<num1 || tmp>=num2);
				return String.valueOf(tmp);
			} catch (Exception e) {
				return null;
			}
		}
	}

	
	// @name lt
	// @desc DAT1がDAT2より小さいかどうかを判定します.(DAT1 < DAT2)
	// @args DAT1 DAT2
	// @eg (math.lt n1 n2) => DAT1がDAT2より小さい場合は true を返します。
	public static boolean lt(String[] args,SIPpacket packet,Properties prop) throws Exception {
		// Missing arguments raise "Syntax Error". Non-numeric values raise NumberFormatException
		// to the caller; they are not treated as false.
		if (args==null || args.length<2 || args[0]==null || args[1]==null) throw new Exception("Syntax Error");
		return Double.parseDouble(args[0]) < Double.parseDouble(args[1]);
	}
	

	
	// @name gt
	// @desc DAT1がDAT2より大きいかどうかを判定します.(DAT1 > DAT2)
	// @args DAT1 DAT2
	// @eg (math.gt n1 n2) => DAT1がDAT2より大きい場合は true を返します。
	public static boolean gt(String[] args,SIPpacket packet,Properties prop) throws Exception {
		if (args==null || args.length<2 || args[0]==null || args[1]==null) throw new Exception("Syntax Error");
		return Double.parseDouble(args[0]) > Double.parseDouble(args[1]);
	}
	

	
	// @name le
	// @desc DAT1がDAT2以下かどうかを判定します.(DAT1 <= DAT2)
	// @args DAT1 DAT2
	// @eg (math.le n1 n2) => DAT1がDAT2以下の場合は true を返します。
	public static boolean le(String[] args,SIPpacket packet,Properties prop) throws Exception {
		if (args==null || args.length<2 || args[0]==null || args[1]==null) throw new Exception("Syntax Error");
		return Double.parseDouble(args[0]) <= Double.parseDouble(args[1]);
	}
	

	
	// @name ge
	// @desc DAT1がDAT2以上かどうかを判定します.(DAT1 >= DAT2)
	// @args DAT1 DAT2
	// @eg (math.ge n1 n2) => DAT1がDAT2以上の場合は true を返します。
	public static boolean ge(String[] args,SIPpacket packet,Properties prop) throws Exception {
		if (args==null || args.length<2 || args[0]==null || args[1]==null) throw new Exception("Syntax Error");
		return Double.parseDouble(args[0]) >= Double.parseDouble(args[1]);
	}
	
		
		
	// @name inc
	// @desc LONG 整数に1加えた値を返します.
	// @args DAT1 
	// @eg (math.inc n1) => DAT1 + 1
	public static String inc(String[] args,SIPpacket packet,Properties prop) throws Exception {
		// Decimal or non-numeric input returns null. Long.MAX_VALUE wraps to Long.MIN_VALUE.
		if (args==null || args[0]==null) return null;
		long num1;
		try {
			num1 = Long.parseLong(args[0]) + 1l;
			return String.valueOf(num1);
		} catch (Exception e) {
			return null;
		}
	}
	

	
	// @name dec
	// @desc LONG 整数から1引いた値を返します.
	// @args DAT1
	// @eg (math.dec n1 ) => DAT1 - 1
	public static String dec(String[] args,SIPpacket packet,Properties prop) throws Exception {
		// Decimal or non-numeric input returns null. Long.MIN_VALUE wraps to Long.MAX_VALUE.
		if (args==null || args[0]==null) return null;
		long num1;
		try {
			num1 = Long.parseLong(args[0]) - 1l;
			return String.valueOf(num1);
		} catch (Exception e) {
			return null;
		}
	}
	

}
