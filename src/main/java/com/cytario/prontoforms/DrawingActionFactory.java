/*
 * Converts integer tool ids to new DrawingAction instances and back, so a chosen tool can be
 * stored as a plain int and rebuilt later. For the six listed ids, makeDrawingAction and
 * getActionId are inverses.
 */
package com.cytario.prontoforms;

public class DrawingActionFactory {

	/**
	 * These are the values the select dialog saves through UserSettings.
	 */
	public static final int ACTION_ID_FREE = 0;
	public static final int ACTION_ID_LINE = 1;
	public static final int ACTION_ID_RECTANGLE = 2;
	public static final int ACTION_ID_OVAL= 3;
	public static final int ACTION_ID_ARROW= 4;
	public static final int ACTION_ID_TEXT= 5;

	public static DrawingAction makeDrawingAction(int actionId) {
		DrawingAction action;

		switch (actionId) {
		case ACTION_ID_FREE:
			action = new DrawingActionFree();
			break;

		case ACTION_ID_LINE:
			action = new DrawingActionLine();
			break;

		case ACTION_ID_RECTANGLE:
			action = new DrawingActionRectangle();
			break;

		case ACTION_ID_OVAL:
			action = new DrawingActionOval();
			break;

		case ACTION_ID_ARROW:
			action = new DrawingActionArrow();
			break;

		case ACTION_ID_TEXT:
			action = new DrawingActionText();
			break;

		// Any unknown id, such as 7 or -1, yields free drawing instead of failing.
		default:
			// If all else fails,
			// at least we can provide them with a way to draw something!
			action = new DrawingActionFree();
		}

		return action;
	}

	/**
	 * Unlike makeDrawingAction, this has no fallback: an unknown type throws
	 * IllegalArgumentException, and a null action reaches that branch and fails on
	 * action.getClass().
	 */
	public static int getActionId(DrawingAction action) {
		int id;

		if (action instanceof DrawingActionFree) {
			id = ACTION_ID_FREE;
		} else if (action instanceof DrawingActionLine) {
			id = ACTION_ID_LINE;
		} else if (action instanceof DrawingActionRectangle) {
			id = ACTION_ID_RECTANGLE;
		} else if (action instanceof DrawingActionOval) {
			id = ACTION_ID_OVAL;
		} else if (action instanceof DrawingActionArrow) {
			id = ACTION_ID_ARROW;
		} else if (action instanceof DrawingActionText) {
			id = ACTION_ID_TEXT;
		} else {
			throw new IllegalArgumentException("Unknown action type: " + action.getClass());
		}

		return id;
	}
}
