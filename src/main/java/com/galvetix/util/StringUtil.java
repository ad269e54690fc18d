package com.galvetix.util;

import com.galvetix.lite.AryLst;
import com.galvetix.lite.DoubleList;
import com.galvetix.lite.IntList;
import com.galvetix.lite.LibCache;
import com.galvetix.lite.StrBuf;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public final class StringUtil {

  public static final String[] EMPTY_STR_ARRAY = new String[0];

  /**
   *
   * @param c char
   * @return boolean
   */
  public static boolean isHalfKana(char c) {
    // The halfwidth katakana block, U+FF61 to U+FF9F.
    return (c > 0xFF60 && c <= 0xFF9F);
  }
  /**
   *
   * @param c char
   * @return boolean
   */
  public static boolean isAscii(char c) {
    // Printable ASCII only, 0x20 to 0x7E; control characters and DEL are excluded.
    return (c < 0x7f && c >= 0x20);
  }

  /**
   *
   * @param c char
   * @return boolean
   */
  public static boolean isHalf(char c) {
    return (isAscii(c) || isHalfKana(c));
  }

  /**
   *
   * @param s String
   * @return boolean
   */
  public static boolean isHalf(String s) {
    // An empty string counts as all half-width.
    int len = s.length();
    for(int i = 0; i < len; i++) {
      if(isHalf(s.charAt(i))==false) {
        return false;
      }
    }
    return true;
  }

  /**
   *
   * @param s
   * @param checkChar
   * @return
   */
  public static boolean checkCharContains(String s, String checkChar){
    // A null s gives false; an empty checkChar also gives false because nothing is tested.
    if(s == null){
      return false;
    }

    int len = checkChar.length();
    for(int i = 0; i < len; i++) {
      if(s.indexOf(checkChar.charAt(i))>=0) {
        return true;
      }
    }
    return false;
  }

  /**
   *
   * @param array
   * @return
   */
  public static String[] removeDuplicatedItems(String[] array){
    // Keeps the first occurrence of each value in original order.
    ArrayList list = new ArrayList(array.length);
    for(int i=0; i<array.length; i++){
      if(!list.contains(array[i]))
        list.add(array[i]);
    }

    // When nothing was removed, the argument array itself is returned rather than a new one.
    if(list.size() == array.length){
      return array;
    }else{
      String[] stringArray = new String[list.size()];
      list.toArray(stringArray);
      return stringArray;
    }
  }

  /**
   * 
   * @param enumeration
   * @param delimiter
   * @return
   */
  public static String join(Enumeration enumeration, String delimiter) {
    // An empty enumeration gives ""; delimiters go only between elements.
    if(!enumeration.hasMoreElements()){
      return "";
    }
    
    StrBuf b = new StrBuf();
    b.append(enumeration.nextElement());
    while(enumeration.hasMoreElements()){
      b.append(delimiter);
      b.append(enumeration.nextElement());
    }
    return b.toString();
  }  
  
  /**
   * 
   * @param array
   * @param delimiter
   * @return
   */
  public static String join(String[] array, String delimiter) {
    if(array==null){
      return null;
    }
    else if(array.length==0){
      return "";
    }

    int len = delimiter.length()*(array.length-1);
    for(int j=0; j < array.length; j++){
      len += String.valueOf(array[j]).length();
    }

    // The buffer comes from a shared cache, so it is locked for the whole build and cleared first
    // to drop content left by an earlier user.
    StrBuf b = LibCache.getSharedStrBuf();
    synchronized(b) {
      b.setLength(0);
      b.append(array[0]);
      for(int j=1; j < array.length; j++){
        b.append(delimiter);
        b.append(array[j]);
      }
      return b.toString();
    }
  }

  /**
   * 
   * @param array
   * @param delimiter
   * @return
   */
  public static String combination(String[] array, String delimiter) {
    if(array==null){
      return null;
    }

    String result = "";
    boolean firstFlg = true;
    for(int j=0; j < array.length; j++){
      // Null and whitespace-only elements are skipped without leaving an extra delimiter; kept
      // elements are not trimmed. ["a", " ", null, "b"] with "," gives "a,b".
      if(array[j] == null || array[j].trim().length() <= 0){
        continue;
      }
      if(firstFlg == false){
        result = result + delimiter;
      }
      firstFlg = false;
      result = result + array[j];
    }
    return result;
  }

  /**
   * 
   * @param list
   * @param delimiter
   * @return
   */
  public static String join(List list, String delimiter) {
    // An empty list gives ""; delimiters go only between elements.
    if(list.size()==0){
      return "";
    }
    StrBuf b = new StrBuf();
    b.append(list.get(0));
    for(int j=1; j < list.size(); j++){
      b.append(delimiter);
      b.append(list.get(j));
    }
    return b.toString();
  }

  /**
   * 
   * @param str
   * @param tokenChar
   * @return
   */
  public static int[] separateToIntArray(String str, String tokenChar) throws NumberFormatException {
    if(str==null){
      return null;
    }
    
    String[] arry = separateToArray(str, tokenChar);    
    IntList list = new IntList(arry.length);
    // Tokens that do not parse are dropped silently, so the result can be shorter than the token
    // count: "1,x, 3" with "," gives [1, 3].
    for(int j=0; j < arry.length; j++){
      int value = 0;
      try{
        value = Integer.parseInt(arry[j].trim());
        list.addInt(value);
      }catch(NumberFormatException ex){
        continue;
      }
    }
    return list.toIntArray();
  }

  /**
   * 
   * @param str
   * @param tokenChar
   * @return
   */
  public static int[] separateToIntArray(String str, char tokenChar) throws NumberFormatException {
    if(str==null){
      return null;
    }
    
    String[] arry = separateToArray(str, tokenChar);    
    IntList list = new IntList(arry.length);
    // Same rule as the String-separator version: unparsable tokens are skipped.
    for(int j=0; j < arry.length; j++){
      int value = 0;
      try{
        value = Integer.parseInt(arry[j].trim());
        list.addInt(value);
      }catch(NumberFormatException ex){
        continue;
      }
    }
    return list.toIntArray();
  }

  /**
   * 
   * @param str
   * @param tokenChar
   * @return
   */
  public static double[] separateToDoubleArray(String str, char tokenChar) throws NumberFormatException {
    if(str==null){
      return null;
    }
    
    String[] arry = separateToArray(str, tokenChar);    
    DoubleList list = new DoubleList(arry.length);
    // Unparsable tokens are skipped, so the result can be shorter than the token count.
    for(int j=0; j < arry.length; j++){
      double value = 0;
      try{
        value = Double.parseDouble(arry[j].trim());
        list.addDouble(value);
      }catch(NumberFormatException ex){
        continue;
      }
    }

    return list.toDoubleArray();
  }

  /**
   * 
   * @param str
   * @param tokenChar
   * @return
   */
  public static String[] separateToArrayWithTrim(String str, String tokenChar) {
    if(str==null){
      return null;
    }
    
    String[] arry = separateToArray(str, tokenChar);    
    for(int j=0; j < arry.length; j++){
      // Each piece is trimmed, but empty pieces are kept.
      arry[j] = arry[j].trim();
    }
    return arry;
  }

  /**
   * 
   * @param str
   * @param tokenChar
   * @return
   */
  public static String[] separateToArrayWithTrim(String str, char tokenChar) {
    if(str==null){
      return null;
    }
    
    String[] arry = separateToArray(str, tokenChar);    
    for(int j=0; j < arry.length; j++){
      arry[j] = arry[j].trim();
    }
    return arry;
  }

  /**
   * 
   * @param str
   * @param tokenChar
   * @return
   */
  public static String[] separateToArray(String str, String tokenChar){
    if(str==null){
      return null;
    }

    AryLst itemList = new AryLst();
    separate(itemList, str, tokenChar);
    String[] arry = new String[itemList.size()];
    itemList.toArray(arry);
    return arry;
  }

  /**
   * 
   * @param str
   * @param tokenChar
   * @return
   */
  public static String[] separateToArray(String str, char tokenChar){
    if(str==null){
      return null;
    }

    AryLst itemList = new AryLst();
    separate(itemList, str, tokenChar);
    String[] arry = new String[itemList.size()];
    itemList.toArray(arry);
    return arry;
  }

  /**
   * 
   * @param str
   * @param tokenChar
   * @return
   */
  public static String[] separateToArrayWithTrimAndExcludeEmpty(String str, String tokenChar){
    if(str==null){
      return null;
    }

    AryLst itemList = new AryLst();
    // Pieces are trimmed and empty ones dropped: "a, ,b," with "," gives ["a", "b"].
    separateWithTrimAndExcludeEmpty(itemList, str, tokenChar);
    String[] arry = new String[itemList.size()];
    itemList.toArray(arry);
    return arry;
  }

  /**
   * 指定されたキャラクタでセパレートしたString型のListを作成します。<br>
   * 
   * <br> Ex.<br>
   * No.1<br>
   * input=#abc#def#111#222#ghi# --> output=[, abc, def, 111, 222, ghi, ]<br>
   * input=#abc#def# --> output=[, abc, def, ]<br>
   * input=# --> output=[, ]<br>
   * input=* --> output=[*], [return]を入力とした場合は、
   * input=[return]、output=[]となります。<br>
   * 
   * <br> No.2<br>
   * input=* --> output=[*]<br>
   * input=*test()*hello()* --> output=[*test()*hello()*]<br>
   * input=*test()*hell()*o* --> output=[*test()*hell()*o*]<br>
   * input=test()*hello() --> output=[test()*hello()]<br>
   * input=*test()*hello() --> output=[*test()*hello()]<br>
   * input=test()*hello()* --> output=[test()*hello()*]<br>
   * input=* --> output=[*]<br>
   * 
   * <br> No.3<br>
   * input= --> output=[]<br>
   * input=* --> output=[*]<br>
   * 
   * <br> No.4<br>
   * input=group1,group2 --> output=[group1, group2], ";"等のデリミタは認識しません。<br>
   * 
   * <br> No.5<br>
   * input=hoge --> output=[hoge]<br>
   * input= --> output=[]<br>
   * 
   * 
   * @param list String型Listのインスタンス（返り値）
   * @param str String型セパレート対象
   * @param sep char型セパレータ(delimiter)
   */
  public static void separate(List list, String str, char sep) {
    // Empty input yields no items, but a non-empty string always yields at least one, and each
    // separator adds one more, so "#a#" gives ["", "a", ""].
    if(str==null || str.length()==0){
      return;
    }

    int lastLoc = 0;
    int nowLoc = 0;
    //separate
    while((nowLoc = str.indexOf(sep, lastLoc)) >= 0){
      list.add(str.substring(lastLoc, nowLoc));
      lastLoc = nowLoc + 1;
    }
    //last
    list.add(str.substring(lastLoc));
  }
  
  /**
   * 
   * @param list
   * @param str
   * @param sep
   */
  public static void separate(List list, String str, String sep) {
    if(str==null || str.length()==0){
      return;
    }
    //separate word
    int sepLen = sep.length();
    // Guards an empty separator: indexOf("") matches at lastLoc every time and lastLoc + 0 never
    // advances, so the loop would never end. The whole string becomes the single item.
    if(sep.length()==0) {
      list.add(str);
      return;
    }
    
    int lastLoc = 0;
    int nowLoc = 0;
    //separate
    while((nowLoc = str.indexOf(sep, lastLoc)) >= 0){
      list.add(str.substring(lastLoc, nowLoc));
      lastLoc = nowLoc + sepLen;
    }
    //last
    list.add(str.substring(lastLoc));
  }

  /**
   * 
   * @param list
   * @param str
   * @param sep
   */
  public static void separateWithTrimAndExcludeEmpty(AryLst list, String str, String sep) {
    if(str==null || str.length()==0){
      return;
    }
    //separate word
    int sepLen = sep.length();
    if(sep.length()==0) {
      list.add(str);
      return;
    }
    
    int lastLoc = 0;
    int nowLoc = 0;
    //separate
    while((nowLoc = str.indexOf(sep, lastLoc)) >= 0){
      String temp = str.substring(lastLoc, nowLoc).trim();
      if(temp.length()>0) {
        list.add(temp);
      }
      lastLoc = nowLoc + sepLen;
    }
    //last
    String temp = str.substring(lastLoc).trim();
    if(temp.length()>0) {
      list.add(temp);
    }
  }

  public static String[] separateToArrayWithEscape(String str, char sep, boolean trim, boolean excludeEmpty) {
    if(str==null){
      return null;
    }
    //separate
    AryLst list = new AryLst();
    separateWithEscapeCamma(list, str, sep, trim, excludeEmpty);
    //make result
    String[] arry = new String[list.size()];
    list.toArray(arry);
    return arry;
  }

  /**
   * 指定されたキャラクタでSeparateしたString型のListを作成します<br>
   * キャラクタにエクスケープキャンマがついている場合、これはセパレートフラグと認識しません<br>
   * 
   * <br> Ex.<br>
   * No.1<br>
   * input= Sep=[,] String=[aa\,\a,bb,cc] --> output=[aa,a, bb, cc]<br>
   * input= Sep=[,] String=[aa\,a,bb,cc ] --> output=[aa,a, bb, cc]<br>
   * input= Sep=[,] String=[aa\,a,bb,cc ] --> output=[aa,a, bb, cc]<br>
   * input= Sep=[,] String=[aa\,a}bb,cc ] --> output=[aa,a}bb, cc]<br>
   * 
   * @param list String型Listのインスタンス（返り値）
   * @param str String型セパレート対象
   * @param sep char型セパレータ
   * @param isTrim boolean型 trim
   */
  public static void separateWithEscapeCamma(List list, String str, char sep, boolean isTrim, boolean excludeEmpty) {
    if(str==null || str.length()==0){
      return;
    }
    
    StringBuffer cols = new StringBuffer();
    //loop for str
    char pc = 0;
    char c;
    for (int index = 0; index < str.length(); index++) {
      c = str.charAt(index);
      // A backslash is never copied on its own; it only marks the next character. A doubled
      // backslash yields one literal backslash, and c is cleared so the character after it is not
      // also treated as escaped. With sep ',', "a\,b,c" gives ["a,b", "c"], "x\\,y" gives ["x\",
      // "y"], and "\a" gives "a".
      if(c == '\\'){
        if(pc == c){
          cols.append(c);
          c = 0;
        }
      }else if(c == sep){
        if (pc == '\\') {
          cols.append(sep);
          c = 0;
        }else{
          String values = cols.toString();
          if(isTrim){
            values = values.trim();
          }
          if(excludeEmpty == false || values.length()>0){
            list.add(values);
          }
          cols.setLength(0);
          // The continue skips the pc update at the end of the loop, so the separator is recorded
          // here as the previous character.
          pc = c;
          continue;
        }
      }else{
        cols.append(c);
      }
      pc = c;
    }
    // The trailing field is always emitted unless excludeEmpty drops it, so "a," yields ["a", ""]
    // when excludeEmpty is false.
    String values = cols.toString();
    if(isTrim){
      values = values.trim();
    }
    if(excludeEmpty == false || values.length()>0){
      list.add(values);
    }
  }

  /**
   * 文字列をOpenをCloseで囲んで（enclosed）いる場合に、それらで囲われた文字列の範囲の文字列もセパレートして取得します。<br>
   * 
   * <br> Ex.<br>
   * input=hello{test}world Open={ Close=} --> output=[{test, {test}world]<br>
   * input=hello{test{abc}world} Open={ Close=} --> output=[{test{abc}world, {test{abc}world}]<br>
   * input=hello{test{abc}{d}world} Open={ Close=} --> output=[{test{abc}{d}world, {test{abc}{d}world}]<br>
   * input=we're{test{abc}{d}world} Open={ Close=} --> output=[{test{abc}{d}world, {test{abc}{d}world}]<br>
   * 
   * 
   * @param str セパレートの対象Stringを入力します。
   * @param open String型セパレートキーワード
   * @param close String型セパレートキーワード
   * @return 指定されたOpen、Closeで囲まれたString型のリストを返します
   */
  public static ArrayList separateEnclosedString(String str, String open, String close) {
    if(str==null){
      return null;
    }

    ArrayList list = new ArrayList();
    // An empty string gives an empty list, whereas null gives null.
    if(str.length()==0){
      return list;
    }
    int openCnt = 0;
    int beginIdx = 0;
    for(int index = 0; index < str.length(); index++){
      int openIndex = str.indexOf(open,index);
      if(openIndex==index){
        //open
        if(openCnt==0){
          beginIdx = index;
        }
        openCnt++;
      }else {
        int closeIndex = str.indexOf(close,index);
        if(closeIndex==index){
          //close
          if(openCnt>0){
            openCnt--;
          }
          if(openCnt==0){
            list.add(str.substring(beginIdx, index));
          }
        }
      }
    }
    //last
    list.add(str.substring(beginIdx));

    return list;
  }

  /**
   * 
   * @param array
   * @return
   */
  public static String[] toStringArray(int[] array) {
    if(array==null){
      return null;
    }
    String[] strArray = new String[array.length];
    for(int i=0; i<array.length; i++) {
      strArray[i] = String.valueOf(array[i]);
    }
    return strArray;
  }

  /**
   * 
   * @param array
   * @return
   */
  public static String[] toStringArray(short[] array) {
    if(array==null){
      return null;
    }
    String[] strArray = new String[array.length];
    for(int i=0; i<array.length; i++) {
      strArray[i] = String.valueOf(array[i]);
    }
    return strArray;
  }

  /**
   * 渡された文字列に対して3桁ごとにカンマを打ちます。
   * @param num String型
   * @return String型　カンマの付いた文字列
   */
  public static String setComma(String num) {
    if(num==null){
      return null;
    }

    String number = "";
    int count = 0;
    // Walks the characters from the right, putting a comma before every fourth one: "1234567"
    // becomes "1,234,567". The input is not checked to be numeric.
    for(int i=0; i<num.length(); i++){
      if(count==3){
        number=num.charAt(num.length()-i-1)+","+number;
        count=1;
      }
      else{
        number=num.charAt(num.length()-i-1)+number;
        count++;
      }
    }
    // An empty input gives "0".
    if(number.length()==0){
      number = "0";
    }

    return number;
  }

  /**
   * 渡された文字列に対して3桁ごとにカンマを打ちます。
   * @param num String型
   * @return String型　カンマの付いた文字列
   */
  public static String setCommaAndDecimal(String num, int decimal) {
    if(num==null){
      return null;
    }

    String number = null;
    String decimalValue = null;
    int dIndex = num.indexOf(".");
    if (dIndex < 0) {
    	number=setComma(num);
    } else {
    	number=setComma(num.substring(0, dIndex));
    	decimalValue = num.substring(dIndex+1);
    }
    // A decimal of zero or below drops the fraction entirely.
    if (decimal <= 0) {
    	return number;
    }
    number+=".";
    // Fraction digits are cut or zero-padded, never rounded: "1234.567" with decimal 2 gives
    // "1,234.56", and "12" with decimal 2 gives "12.00".
    for (int n=0;n < decimal; n++) {
    	if (decimalValue != null && decimalValue.length() > n) {
    		number+=decimalValue.charAt(n);
    	} else {
    		number+="0";
    	}
    }

    return number;
  }

  /**
   * c を repeatNo だけ連続してならべたものを返します。
   * @param c char
   * @param repeatNo int
   * @return String
   */
  public static String charToString(char c, int repeatNo){
    String str = "";
    // A repeatNo of zero or below gives "".
    for(int i=0; i<repeatNo; i++){
      str = str + c;
    }
    return str;
  }

  /**
   * 文字数が length より短い場合、c を paddingNo だけ parameter の右側＝リストの左側に連続して並べます。<br>
   * 文字数が length より長い場合、parameter を length の長さで切ります。<br>
   * <br>
   * @param parameter String型
   * @param length int型
   * @param c char型
   * @return String型　リストの左に特殊文字が並んだ文字列
   */
  public static String leftAlignment(String parameter, char c, int length){
    if(parameter==null){
      // A null parameter yields length copies of c.
      return charToString(c, length);
    }
    String result = "";
    // Pads after parameter or cuts it to length: leftAlignment("ab", '*', 5) gives "ab***". The
    // argument order (String, char, int) differs from rightAlignment.
    if(parameter.length() > length){
      //length文字に切り詰め
      result = parameter.substring(0, length);
    }else{
      if(parameter.length() < length){
        //c を paddingNo だけ parameter の右側＝リストの左側に並べる
        result = parameter + charToString(c, length-parameter.length());
      }else{
        result = parameter;
      }
    }
    return result;
  }

  /**
   * 文字数が length より短い場合、c を paddingNo だけ parameter の左側＝リストの右側に連続して並べます。<br>
   * 文字数が length より長い場合、parameter を length の長さで切ります。<br>
   * <br>
   * @param str new String( )内の文字列
   * @param length 文字の全体の長さ
   * @param c 特殊文字
   * @return String
   */
  public static String rightAlignment(String str, int length, char c){
    if(str==null){
      return charToString(c, length);
    }
    // rightAlignment("ab", 5, '*') gives "***ab"; a longer str keeps its first length characters.
    if(str.length() > length){
      //length文字に切り詰め
      return str.substring(0, length);
    }else{
      //c を paddingNo だけ str の左側＝リストの右側に並べる
      return charToString(c, length-str.length()) + str;
    }
  }

  /**
   * 渡された文字列に指定された文字が含まれているかカウントします。
   * @param str String型参照元文字列
   * @param find String型参照文字列
   * @return int含まれている回数
   */
  public static int contains(String str, String find) {
    if(str==null || find==null  || str.length()==0 || find.length()==0){
      return 0;
    }

    int count = 0;
    int nowLoc = 0;
    int findLen = find.length();
    // Counts non-overlapping matches: "aa" occurs twice in "aaaa", not three times. The empty-find
    // guard above keeps nowLoc from standing still.
    while((nowLoc = str.indexOf(find, nowLoc)) >= 0){
      count++;
      nowLoc += findLen;
    }

    return count;
  }

  /**
   * 渡された文字列に指定された文字が含まれているかカウントします。
   * @param str String型参照元文字列
   * @param c char型参照文字
   * @return int含まれている回数
   */
  public static int contains(String str, char c) {
    if(str==null || str.length()==0){
      return 0;
    }

    int count = 0;
    int nowLoc = 0;
    while((nowLoc = str.indexOf(c, nowLoc)) >= 0){
      count++;
      nowLoc ++;
    }
    return count;
  }

  /**
   * 指定したStringがBufferのheadにあれば削除します。<br>
   * <br>
   *
   * @param buff String型
   * @param find String型
   */
  public static String removeHead(String buff, String find){
    if(buff == null){
      return null;
    }
    // A buff shorter than find cannot start with it and is returned unchanged.
    if(buff.length()<find.length()){
      return buff;
    }else if(buff.startsWith(find)){
      //headからfind分削除
      return buff.substring(find.length(), buff.length());
    }
    return buff;
  }

  /**
   * 文字列の先頭に連続する1文字だけを取り除きます。
   * @param buff String型（削除対象文字列）
   * @param removeChar char型（繰り返し文字）
   */
  public static String removeHeadChars(String buff, char removeChar){
    if(buff == null){
      return null;
    }
    // Starts at the full length so a string made only of removeChar becomes "".
    int startNum = buff.length();
    for(int i=0; i<buff.length(); i++){
      //引数の文字と一致しない場合
      if(removeChar!=buff.charAt(i)){
        startNum = i;
        break;
      }
    }
    return buff.substring(startNum);
  }

  /**
   * 指定したStringがBufferのlastにあれば削除します。<br>
   * <br>
   * @param buff String型　対象Buffer
   * @param find String型　削除対象
   */
  public static String removeBack(String buff, String find){
    if(buff == null){
      return null;
    }
    // A buff shorter than find cannot end with it and is returned unchanged.
    if(buff.length()<find.length()){
      return buff;
    }else if(buff.endsWith(find)){
      //末尾からfind分削除
      return buff.substring(0, buff.length()-find.length());
    }
    return buff;
  }

  /**
   * 引数のString群からIPv4Addressか調べます。
   * @param str String型
   * @return boolean
   */
  public static boolean isIPv4Address(String str){
    if(str == null){
      return false;
    }

    //store "."
    String[] ipInfoList = separateToArray(str, '.');
    // Exactly four dot-separated parts are required. An empty part, as in "1..2.3", fails parsing
    // below.
    if(ipInfoList.length != 4){
      return false;
    }

    //check
    int intVal;
    try{
      for(int i = 0; i < 4; i++){
        // Each part must parse to 0..255; leading zeros pass, so "010" is read as 10.
        intVal = Integer.parseInt(ipInfoList[i]);
        if(intVal < 0 || intVal > 255){
          return false;
        }
      }
    }catch(NumberFormatException ex){
      return false;
    }
    return true;
  }


  /**
   * 引数の string の全ての文字列が check の文字列に含まれているかを判定。
   * @param str 対象の文字列
   * @param check チェックの文字列
   * @return
   */
  public static boolean checkCharInWhich(String str, String check) {
  	// A null or empty str passes; every character of str must appear somewhere in check.
  	if (str == null) {
  		return true;
  	}
  	int size=str.length();
  	for (int i=0; i<size; i++) {
  		if (check.indexOf(str.charAt(i)) <0) {
  			return false;
  		}
  	}
  	return true;
  }

  /**
   *
   * @param str
   * @param find
   * @return
   */
  public static String getLeft(String str, String find) {
    int left = str.indexOf(find);
    // If find is absent the whole string is returned, whereas getRight returns "" in that case.
    if(left<0) {
      return str;
    }
    return str.substring(0, left);
  }

  /**
   *
   * @param str
   * @param find
   * @return
   */
  public static String getRight(String str, String find) {
    int right = str.indexOf(find);
    if(right<0) {
      // Returns what follows the first occurrence of find, or "" when there is none.
      return "";
    }
    return str.substring(right + find.length());
  }

  /**
   * 
   * @param str
   * @param find
   * @return
   */
  public static String getRightLastOf(String str, String find) {
    // Uses the last occurrence, so "a.b.c" with "." gives "c".
    int right = str.lastIndexOf(find);
    if(right<0) {
      return "";
    }
    return str.substring(right + find.length());
  }

  /**
   *
   * @param value
   * @param defaultValue
   * @return
   */
  public static long toLong(String value, long defaultValue) {
    if(value==null){
      return defaultValue;
    }
    try{
      // Surrounding whitespace is trimmed first; any parse failure, including overflow, returns
      // defaultValue.
      return Long.parseLong(value.trim());
    }catch(NumberFormatException ex){
      return defaultValue;
    }
  }

  /**
   *
   * @param value
   * @param defaultValue
   * @return
   */
  public static double toDouble(String value, double defaultValue) {
    if(value==null){
      return defaultValue;
    }
    try{
      return Double.parseDouble(value.trim());
    }catch(NumberFormatException ex){
      return defaultValue;
    }
  }

  /**
   *
   * @param value
   * @param defaultValue
   * @return
   */
  public static int toInt(String value, int defaultValue) {
    if(value==null){
      return defaultValue;
    }
    try{
      return Integer.parseInt(value.trim());
    }catch(NumberFormatException ex){
      return defaultValue;
    }
  }

  /**
   *
   * @param value
   * @param defaultValue
   * @return
   */
  public static short toShort(String value, short defaultValue) {
    if(value==null){
      return defaultValue;
    }
    try{
      return Short.parseShort(value.trim());
    }catch(NumberFormatException ex){
      return defaultValue;
    }
  }

  /**
   *
   * @param value
   * @param defaultValue
   * @return
   */
  public static boolean toBoolean(String value, boolean defaultValue) {
    if(value==null){
      return defaultValue;
    }
    // Trimmed and case-insensitive; anything other than "true" or "false" gives the default.
    value = value.trim().toLowerCase();
    if(value.equals("true")){
      return true;
    }else if(value.equals("false")){
      return false;
    }else{
      return defaultValue;
    }
  }

  /**
  *
  * @param find
  * @param text
  * @return
  */
  public static boolean matchWildCard(String find, String text) {
    if(find==null || text==null) {
      return false;
    }

    //no wild card
    if(find.indexOf("*")<0) {
      // Without a '*' the pattern must equal the text exactly, case-sensitive.
      return find.equals(text);
    }

    //wild card
    AryLst tmp = new AryLst();
    separate(tmp, find, "*");
    int size = tmp.size();
    if(size==0) {
      return true;
    }
    String str = text;
    String value;
    int loc;
    for(int i=0; i<size; i++) {
      value = (String)tmp.get(i);
      if(value.length()==0) {
        continue;
      }

      loc = str.indexOf(value);
      if(loc<0) {
        return false;
      }
      str = str.substring(loc+value.length());
    }
    // The scan above only proves the literal segments occur in order. These two checks anchor the
    // first segment to the start and the last to the end when the pattern does not begin or end
    // with '*'. "a*c" matches "abc" but not "xabc" or "abcx". A pattern of "*" alone splits into
    // two empty segments and matches any text.
    if(find.charAt(0)!='*' && false==text.startsWith((String)tmp.get(0))) {
      return false;
    }
    if(find.charAt(find.length()-1)!='*' && false==text.endsWith((String)tmp.get(size-1))) {
      return false;
    }
    return true;
  }

  /**
   * 正規表現対応ではありません。目的毎に注意して下さい。
   * @param source
   * @param find
   * @param replacement
   * @return
   */
  public static String replace(String source, String find, String replacement) {
    // The initial capacity allows room for the source plus three replacements' worth of text.
    StrBuf buff = new StrBuf(source.length() + (replacement.length()*3));
    synchronized(buff) {
      buff.setLength(0);
      buff.append(source);
      replace(buff, find, replacement);
      return buff.toString();
    }
  }
  
  /**
   * 正規表現対応ではありません。目的毎に注意して下さい。
   * 
   * @param source
   * @param find
   * @param replacement
   * @return
   */
  public static String replaceFirst(String source, String find, String replacement) {
    StrBuf buff = new StrBuf(source.length() + (replacement.length()*3));
    synchronized(buff) {
      buff.setLength(0);
      buff.append(source);
      replaceFirst(buff, find, replacement);
      return buff.toString();
    }
  }

  /**
   * String間を指定された文字列でsplitし、index番目のtokenを返します。
   * @param line
   * @param index
   * @param splitTokens
   * @return
   */
  public static String getWordIndexOf(String line, int index, String splitTokens) {
    int caseCount = 0;
    StringTokenizer caseTokens = new StringTokenizer(line, splitTokens);
    while(true == caseTokens.hasMoreTokens()) {
      String caseData = caseTokens.nextToken();
      // StringTokenizer drops empty tokens, so consecutive delimiters count as one. index is
      // zero-based; a negative index returns the first token and an index past the last token
      // returns null.
      if(index <= caseCount) {
        return caseData;
      }
      caseCount++;
    }
    return null;
  }

  /**
   * 指定されたStringより左側の文字列を取得します。<br>
   * <br>
   * @param str String型　対象文字列
   * @param find String型　取り出し検索文字列
   * @return String
   */
  public static String getLeftLastOf(String str, String find) {
    int left = str.lastIndexOf(find);
    if(left<0) {
      return str;
    }
    return str.substring(0, left);
  }

  /**
   * String間を指定された文字列でsplitし、replaceします。
   * @param s sourceText
   * @param sub findText
   * @return
   */
  public static String removeString(String s, String sub) {
    //指定対象文字列を一つづつ削除
    int startNum = s.indexOf(sub);
    // The search restarts from the beginning after each removal, so occurrences formed by joining
    // the remaining parts are removed too. Removing "ab" from "aabb" gives "".
    while(startNum != -1){
      s = s.substring(0, startNum) + s.substring(startNum+sub.length(), s.length());
      startNum = s.indexOf(sub);
    }
    return s;
  }

  /**
   * replace
   *
   * @param strBuf
   * @param findStr
   * @param addStr
   */
  public static void replace(StrBuf strBuf, String findStr, String addStr){
    if(strBuf==null){
      return;
    }
    int nowPos = 0;

    // Searching resumes after the inserted text, so a replacement that contains findStr is not
    // rescanned. Replacing "a" with "aa" in "aa" gives "aaaa" and stops.
    while((nowPos=strBuf.indexOf(findStr, nowPos)) >= 0){
      strBuf.replace(nowPos, nowPos+findStr.length(), addStr);
      nowPos = nowPos + addStr.length();
    }
  }

  /**
   * replace string in StringBuffer
   * @param strBuf
   * @param findStr
   * @param addStr
   */
  public static void replace(StringBuffer strBuf, String findStr, String addStr){
    if(strBuf==null){
      return;
    }
    int nowPos = 0;

    while((nowPos=strBuf.indexOf(findStr, nowPos)) >= 0){
      strBuf.replace(nowPos, nowPos+findStr.length(), addStr);
      nowPos = nowPos + addStr.length();
    }
  }

  /**
   * replace string in StringBuffer
   * @param strBuf
   * @param findStr
   * @param addStr
   */
  public static void replaceFirst(StringBuffer strBuf, String findStr, String addStr){
    if(strBuf==null){
      return;
    }
    // Only the first occurrence is replaced; no match leaves the buffer unchanged.
    int nowPos = strBuf.indexOf(findStr);
    if(nowPos<0) {
      return;
    }

    strBuf.replace(nowPos, nowPos+findStr.length(), addStr);
  }

  /**
   * replace
   *
   * @param strBuf
   * @param findStr
   * @param addStr
   */
  public static void replaceFirst(StrBuf strBuf, String findStr, String addStr){
    if(strBuf==null){
      return;
    }
    int nowPos = strBuf.indexOf(findStr);
    if(nowPos<0) {
      return;
    }

    strBuf.replace(nowPos, nowPos+findStr.length(), addStr);
  }

  /**
   * NULLの場合、emptyにする。
   * @param str
   * @return
   */
  public static String nullToEmpty(String str) {
    if(str==null) {
      return "";
    }
    else {
      return str;
    }
  }

  /**
   * 
   * @param str
   * @param num
   * @return
   */
  public static String getLeft(String str, int num) {
    //length以内
    if(str.length() <= num){
      // A num at or beyond the length returns str unchanged.
      return str;
    }
    return str.substring(0, num);
  }

  /**
   * 
   * @param str
   * @param num
   * @return
   */
  public static String getRight(String str, int num) {
    //length以内
    if(str.length() <= num){
      return str;
    }
    // Keeps the last num characters.
    return str.substring(str.length()-num);
  }

  /**
   * 
   * @param str
   * @return
   */
  public static String emptyIfNull(String str) {
    if(str==null) {
      return "";
    }
    else {
      return str;
    }
  }

  /**
   * 指定した長さに文字列を切って配列を作る
   * @param str
   * @param len
   * @return
   */
  public static String[] divideByLength(String str, int len){
    if (len<=0) {
      return new String[0];
    }
    // The piece count is rounded up: a length-10 string with len 4 gives 3 pieces of 4, 4 and 2
    // characters. An empty string gives an empty array.
    int lines = (str.length() / len)+(str.length() % len==0?0:1);
    String[] value = new String[lines];
    for(int i=0; i<lines; i++){
      if(i == lines-1){
        value[i] = str.substring(i*len);
      }else{
        value[i] = str.substring(i*len, i*len+len);
      }
    }
    return value;
  }

  /**
   * 指定の先頭文字を持つ配列要素を返します。
   * @param array
   * @param behaviorKey
   * @return
   */
  public static int getIndexOfStartsWith(String[] array, String behaviorKey) {
  	if (array == null){
  		return -1;
  	}
  	for (int i=0; i < array.length;i++){
  		// Returns the first index whose element starts with behaviorKey, or -1 when none does.
  		if (array[i].startsWith(behaviorKey)){
  			return i;
  		}
  	}
  	return -1;
  }

  /**
   * 
   * @param commands
   */
  public static void main(String commands[]) {

    //test
    String test = "dadada. adada.adadaa. ad";
    String[] list = null;    
   
    // Times one million splits with the String separator, then with the char separator, printing
    // the elapsed milliseconds and the joined result of each.
    long s = System.currentTimeMillis();
    for(int i=0; i<1000000; i++){
      list = separateToArrayWithTrim(test, ".");
    }
    System.out.println(System.currentTimeMillis()-s);
    System.out.println(join(list, " "));   

    //test
    s = System.currentTimeMillis();
    for(int i=0; i<1000000; i++){
      list = separateToArrayWithTrim(test, '.');
    }
    System.out.println(System.currentTimeMillis()-s);
    System.out.println(join(list, " "));



    System.out.println("fin.");
    System.exit(0);
  }

}
