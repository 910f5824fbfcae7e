package com.cytario.prontoforms;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Path that can be serialized, as sketch actions are when the undo stack is saved in a Bundle.
 * It records the operations made on it and replays them after deserialization, because the
 * native path itself is not serialized (Path's no-arg constructor makes an empty one).
 */
public class SerializablePath extends Path implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final float MOVE_TO = 0;
	private static final float LINE_TO = 1;
	private static final float QUAD_TO = 2;

	/**
	 * Each entry is an operation code followed by its coordinates.
	 */
	private ArrayList<float[]> mOperations = new ArrayList<float[]>();

	@Override
	public void reset() {
		super.reset();
		// reset() may run before the field is initialized if a super constructor calls it.
		if (mOperations != null) {
			mOperations.clear();
		}
	}

	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		mOperations.add(new float[]{MOVE_TO, x, y});
	}

	@Override
	public void lineTo(float x, float y) {
		super.lineTo(x, y);
		mOperations.add(new float[]{LINE_TO, x, y});
	}

	@Override
	public void quadTo(float x1, float y1, float x2, float y2) {
		super.quadTo(x1, y1, x2, y2);
		mOperations.add(new float[]{QUAD_TO, x1, y1, x2, y2});
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Rebuild the native path from the recorded operations.
		for (float[] op : mOperations) {
			if (op[0] == MOVE_TO) {
				super.moveTo(op[1], op[2]);
			} else if (op[0] == LINE_TO) {
				super.lineTo(op[1], op[2]);
			} else if (op[0] == QUAD_TO) {
				super.quadTo(op[1], op[2], op[3], op[4]);
			}
		}
	}
}
