/*
 * Turns a run of action bytes into a linked chain of OfpAction objects. Each step reads a header,
 * checks its length, picks a class by type, lets that class parse its body and appends it through
 * actionNext. The loop then advances by header.len.
 */
package com.galvetix.net.openflow.v1.packet.action;

import com.galvetix.net.openflow.OpenFlowException;

public class OfpActionParser
{
	/**
	 * The index is the action type, so this order must match OFPAT_OUTPUT (0) to OFPAT_ENQUEUE
	 * (11).
	 */
	static Class[] tblActionClass =
	{
		OfpActionOutput.class,
		OfpActionVlanVid.class,
		OfpActionVlanPcp.class,
		OfpActionStripVlan.class,
		OfpActionDlSrc.class,
		OfpActionDlDst.class,
		OfpActionNwSrc.class,
		OfpActionNwDst.class,
		OfpActionNwTos.class,
		OfpActionTpSrc.class,
		OfpActionTpDst.class,
		OfpActionEnqueue.class
	};


	public static OfpAction parse(byte[] msg, int start, int end)
			throws Exception
	{
		OfpAction act = null, firstAct = null, prevAct = null;

		// Analyze all of the actions in a message
		while (end > start) {
			OfpActionHeader header = new OfpActionHeader();

			// At least 4 bytes must remain for the type and len fields.
			if (end - start < OfpActionHeader.SIZE) {
				throw new OpenFlowException("Truncated action header");
			}

			// Parse header
			header.parse(msg, start);

			// A len of at least 4 makes start advance on every step, so the loop always ends. A
			// len of at most end - start keeps the action inside the range.
			if (header.len < OfpActionHeader.SIZE || header.len > end - start) {
				throw new OpenFlowException("Invalid action length: " + header.len);
			}

			// Generate the action parser
			if (header.type < tblActionClass.length) {
				// type is at least 0 because it is read as unsigned 16 bits. For example, type 12
				// becomes OfpActionUnknown and 0xffff becomes OfpActionVendorHeader.
				act = (OfpAction) tblActionClass[header.type].newInstance();
			} else if (header.type == OfpActionHeader.OFPAT_VENDOR) {
				act = new OfpActionVendorHeader();
			} else {
				act = new OfpActionUnknown();
			}

			// For variable-size actions the body is not parsed yet, so getSize returns only 4
			// here.
			if (header.len < act.getSize()) {
				throw new OpenFlowException("Invalid action length: " + header.len);
			}

			// Analyze the action
			act.header = header;
			act.parse(msg, start + OfpActionHeader.SIZE);

			// Store in the list
			if (firstAct == null) {
				firstAct = act;
			} else {
				prevAct.actionNext = act;
			}
			prevAct = act;
			// Move to next action
			start += header.len;
		}

		// With start >= end on entry the loop never runs, and null is returned.
		return firstAct;
	}
}
