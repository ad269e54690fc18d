package com.galvetix.net.openflow.v1.packet.action;

/**
 * Base of one action. Actions form a singly linked list through actionNext, and the list methods
 * start from the receiver.
 */
public abstract class OfpAction
{
	public OfpAction actionNext = null;
	public OfpActionHeader header = null;

	/**
	 * off points just past the 4-byte header. The parser fills header before calling this.
	 */
	public abstract void parse(byte[] buf, int off) throws Exception;

	/**
	 * Unlike parse, off points at the header itself, and the whole action including its header is
	 * written.
	 */
	public abstract void compose(byte[] buf, int off) throws Exception;

	public abstract void dump(StringBuilder sb) throws Exception;

	public abstract void dumpLine(StringBuilder sb) throws Exception;

	public abstract int getSize() throws Exception;

	/**
	 * Calculate total size of linked actions
	 * 
	 * @return total length of actions, including this action
	 * @throws Exception
	 */
	public int getLinkedLength() throws Exception
	{
		// Sums getSize, not header.len. For example, an output action (8) followed by strip_vlan
		// (8) gives 16.
		int total = 0;
		OfpAction act = this;

		do {
			total += act.getSize();
			act = act.actionNext;
		} while (act != null);
		return total;
	}

	public void composeHeader(byte[] buf, int off, int type, int size)
			throws Exception
	{
		// An existing header, such as one kept from parse, is written as is, and its len is not
		// replaced by size.
		if (header == null) {
			header = new OfpActionHeader();
			header.type = type;
			header.len = size;
		}
		header.compose(buf, off);
	}

	public void composeActions(byte[] buf, int off) throws Exception
	{
		OfpAction act = this;

		// Compose each action
		while (true) {
			act.compose(buf, off);
			// Advances by header.len, so each compose must leave header set. The len written into
			// one header decides where the next action starts.
			off += act.header.len;
			if ((act = act.actionNext) == null) {
				break;
			}
		}
	}

	public void dumpActions(StringBuilder sb) throws Exception
	{
		OfpAction act = this;
		int count = 1;

		// Output each action
		do {
			sb.append("<action-");
			sb.append(count);
			sb.append(">------------------\r\n[class-action]: ");
			sb.append(act.getClass().getName());
			sb.append("\r\n");
			// header stays null on a constructed action until it is composed or parsed, so dump
			// only after one of those.
			act.header.dump(sb);
			act.dump(sb);
			sb.append("</action-");
			sb.append(count++);
			sb.append(">-----------------\r\n");
		} while ((act = act.actionNext) != null);
	}

	public void dumpActionsLine(StringBuilder sb) throws Exception
	{
		OfpAction act = this;
		int count = 1;

		do {
			act.dumpLine(sb);
			act = act.actionNext;
			// A space follows every action, including the last one.
			sb.append(' ');
		} while (act != null);
	}

	/**
	 * Connect an action at the last of the <code>actionNext</code> chain
	 * 
	 * @param next action to be appended
	 */
	public void addAction(OfpAction next)
	{
		OfpAction act = this;

		// Walks to the tail on every call. If next carries its own chain, that chain stays
		// attached.
		while (act.actionNext != null) {
			act = act.actionNext;
		}
		act.actionNext = next;
	}
}
