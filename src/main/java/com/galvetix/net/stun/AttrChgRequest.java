package com.galvetix.net.stun;

/**
 * STUN の Change-Request タイプのアトリビュート値
 */
public class AttrChgRequest extends AttrValue {
}
