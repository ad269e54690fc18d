package com.galvetix.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMapを継承して一定容量でオーバーフローさせる機能の追加
 * @param <K>
 * @param <V>
 */
public class HashCache<K, V> extends LinkedHashMap<K, V> {

    /**  
     * 最大容量
     */
    private int maxCapacity = 255;
  
    /**  
     * コンストラクタ
     * @param maxCap 最大容量
     */
    public HashCache(int maxCap) {
        // accessOrder true makes get() move an entry to the end, so the eldest entry is the least
        // recently used one.
        super(16, 0.75f, true);
        maxCapacity = maxCap;
    }
    
    /**  
     * コンストラクタ
     * @param maxCap 最大容量
     * @param initialCap 初期容量
     */
    public HashCache(int maxCap, int initialCap) {
        super(initialCap, 0.75f, true);
        maxCapacity = maxCap;
    }

    /**  
     * コンストラクタ
     * @param maxCap 最大容量
     * @param initialCap 初期容量
     * @param loadFactor ロード率
     */
    public HashCache(int maxCap, int initialCap, float loadFactor) {
        super(initialCap, loadFactor, true);
        maxCapacity = maxCap;
    }
    
    /**  
     * コンストラクタ
     * @param maxCap 最大容量
     * @param initialCap 初期容量
     * @param loadFactor ロード率
     * @param accessOrder 参照順
     */
    public HashCache(int maxCap, int initialCap, float loadFactor, boolean accessOrder) {
        // With accessOrder false the eldest entry is the first inserted one, which gives FIFO
        // eviction.
        super(initialCap, loadFactor, accessOrder);
        maxCapacity = maxCap;
    }
    
    /**  
     * オーバーフローチェック
     * 要素の追加でこのメソッドが呼び出され、
     * 戻り値がtrueになると最も古いものから削除していきます。
     * @param eldest エントリ
     * @return boolean
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
       // This is checked after each insert. With maxCapacity 2, the third distinct put evicts one
       // entry. A value of 0 or less removes every new entry at once.
       return size() > maxCapacity;
    }

}
