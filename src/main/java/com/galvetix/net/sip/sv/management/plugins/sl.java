package com.galvetix.net.sip.sv.management.plugins;

/**
 *  セッションリストを表示する.
 *  sessionlist と同じ
 **/
public class sl extends sessionlist {
}
