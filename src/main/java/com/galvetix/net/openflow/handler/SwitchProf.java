/*
 * Plain holder of five switch description strings, all null until set; it has no behaviour of its
 * own.
 */
package com.galvetix.net.openflow.handler;

//---------------------------------------------------//
//  Switch属性 (Dpid以外)
//---------------------------------------------------//
public class SwitchProf {
	public String    mfr_desc  = null;
	public String    hw_desc   = null;
	public String    sw_desc   = null;
	public String    serial_num = null;
	public String    dp_desc   = null;
}
