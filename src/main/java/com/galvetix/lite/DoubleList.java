package com.galvetix.lite;

/**
 * Growable list of primitive doubles (sibling of IntList and LongList).
 */
public class DoubleList {
	private double[] values;
	private int size;

	public DoubleList(int initialCapacity) {
		values = new double[initialCapacity];
	}

	public boolean addDouble(double value) {
		if (size == values.length) {
			double[] old = values;
			values = new double[old.length * 2 + 1];
			System.arraycopy(old, 0, values, 0, size);
		}
		values[size++] = value;
		return true;
	}

	public int size() {
		return size;
	}

	public double[] toDoubleArray() {
		double[] d = new double[size];
		System.arraycopy(values, 0, d, 0, size);
		return d;
	}
}
