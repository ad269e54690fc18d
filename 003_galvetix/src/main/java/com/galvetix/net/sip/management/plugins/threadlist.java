/*
 * Answers a management request with a text dump of one thread group, built from up to three
 * optional parameters: detail level, verbose flag and the group to look up. makeList can also be
 * called on its own and returns an empty string when no group is found. A failure while building
 * the list still sends a reply, RESULT_FAILED, before close receives the error.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.common.ObjectStat;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.str.StrUtil;

//| Response 객체에 스래드리스트 출력
/**
 * <p>스래드리스트 출력을 WebInterFace기능으로 처리하기 위한 쓰레드기능 클라스입니다.</p>
 */
//.........................................................................#

public class threadlist extends ManagementThread {

//  ==========================================================================
	public void run() {
		log.println("threadlist: processing.", loglevel, 1);

		Throwable eToC = null;
		try {

			SIPpacket ppReq = receive();
			String responseStr = null;
			try {
				// Defaults apply when param is null or short: level 2, verbose on and a null
				// target passed to findThreadGroup as is. For example, param {"3"} gives level 3
				// with verbose still true.
				int nClass = 2;
				boolean fVerbose = true;
				String target = null;
				if (param != null) {
					if (param.length >= 1)
						nClass = Integer.parseInt(param[0]);
					if (param.length >= 2)
						fVerbose = StrUtil.detectFlag(param[1],true);
					if (param.length >= 3)
						target = param[2];
				}
				responseStr = makeList(nClass,fVerbose,target);

			} catch (Throwable e) {
				// A non-numeric param[0] makes parseInt throw and lands here, so the caller still
				// gets a reply.
				responseStr = RESULT_FAILED+"\r\n";
				eToC = e;
			}

			sendResponseSession(ppReq, null, responseStr);
		} catch (Throwable e) { eToC = e; }

		close(eToC);
	}

//  ==========================================================================
	public static String makeList(int nClass, boolean fVerbose, String target) {
		StringBuffer responseBuf = new StringBuffer();

		ThreadGroup threadgroup = ObjectStat.findThreadGroup(target);

		if (threadgroup != null) {
			responseBuf.append(
				ObjectStat.dumpThreadGroup(threadgroup, 0, nClass, fVerbose)
			);
		}

		return responseBuf.toString();
	}

//  ==========================================================================
}
//.............................................................................#
