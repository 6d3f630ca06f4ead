/**
 * Groups the program's named int, short, byte and String constants in one class with no methods or
 * state, so other classes can use names instead of literal numbers. Most groups are small runs of
 * consecutive codes starting at 0, often with a -1 sibling named NONE, while the FLAG groups hold
 * values that each set a single bit. Every field is static final with a literal initializer, so
 * the Java compiler copies each value into the classes that use it. After changing a value here,
 * recompile those classes too, or they keep the old number.
 */
public class Constants {

	// game key codes
	public static final int KEY_UP = -1;
	/**
	 * The game keys are all negative and distinct, -1 through -7, so none of them can equal one of
	 * the positive character codes below. A key handler can therefore tell the two groups apart by
	 * the sign of the code alone.
	 */
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_FIRE = -5;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;

	// character codes of letter keys
	public static final int KEY_CHAR_M = 109;
	/**
	 * Each value is the ASCII code of the lower-case letter in its name: 'm' is 109, 'r' is 114,
	 * 'y' is 121. Comparing with a char literal such as 'm' gives the same result, but the
	 * upper-case letter would not match, since 'M' is 77.
	 */
	public static final int KEY_CHAR_R = 114;
	public static final int KEY_CHAR_T = 116;
	public static final int KEY_CHAR_Y = 121;

	public static final int KEY_CHAR_F = 102;
	public static final int KEY_CHAR_G = 103;
	public static final int KEY_CHAR_H = 104;
	public static final int KEY_CHAR_V = 118;

	public static final int KEY_CHAR_B = 98;
	public static final int KEY_CHAR_N = 110;
	public static final int KEY_CHAR_U = 117;
	public static final int KEY_CHAR_J = 106;

	/**
	 * NONE sits at -1, just below the 0-based inputs, so any value of this group that is >= 0 is a
	 * real input. The 17 inputs run without gaps from 0 to 16, so they can index an array of
	 * length 17.
	 */
	public static final int MENU_INPUT_NONE = -1;

	public static final int MENU_INPUT_0 = 0;
	public static final int MENU_INPUT_1 = 1;
	public static final int MENU_INPUT_2 = 2;
	public static final int MENU_INPUT_3 = 3;
	public static final int MENU_INPUT_4 = 4;
	public static final int MENU_INPUT_5 = 5;
	public static final int MENU_INPUT_6 = 6;
	public static final int MENU_INPUT_7 = 7;
	public static final int MENU_INPUT_8 = 8;
	public static final int MENU_INPUT_9 = 9;
	public static final int MENU_INPUT_10 = 10;
	public static final int MENU_INPUT_11 = 11;
	public static final int MENU_INPUT_12 = 12;
	public static final int MENU_INPUT_13 = 13;
	public static final int MENU_INPUT_14 = 14;
	public static final int MENU_INPUT_15 = 15;
	public static final int MENU_INPUT_16 = 16;

	/**
	 * Values in different groups overlap (MENU_TYPE_1, MENU_INPUT_1 and UPDATE_1 are all 1), so a
	 * variable should hold codes from only one group for a comparison to mean anything.
	 */
	public static final int MENU_TYPE_0 = 0;
	public static final int MENU_TYPE_1 = 1;

	/**
	 * Same pattern as the menu inputs: -1 for none, then six codes from 0 to 5.
	 */
	public static final int UPDATE_NONE = -1;

	public static final int UPDATE_0 = 0;
	public static final int UPDATE_1 = 1;
	public static final int UPDATE_2 = 2;
	public static final int UPDATE_3 = 3;
	public static final int UPDATE_4 = 4;
	public static final int UPDATE_5 = 5;

	public static final int MAIN_MENU_NONE = -1;

	public static final int MAIN_MENU_0 = 0;
	public static final int MAIN_MENU_1 = 1;
	public static final int MAIN_MENU_2 = 2;
	public static final int MAIN_MENU_3 = 3;

	public static final int INIT_TIMER = 2;

	/**
	 * These are single bits (binary 100 and 1000), so both can be stored in one int as 12 and each
	 * tested on its own with &.
	 */
	public static final int GUC_FLAG_4 = 4;
	public static final int GUC_FLAG_8 = 8;

	/**
	 * These groups are declared short, but Java promotes short arithmetic to int, so a result such
	 * as GUC_LEVEL_1 + 1 needs a cast back to short before it is stored in a short variable.
	 */
	public static final short GUC_SWITCH_0 = 0;
	public static final short GUC_SWITCH_1 = 1;
	public static final short GUC_FREQUENCY = 60;

	public static final short GUC_LEVEL_0 = 0;
	public static final short GUC_LEVEL_1 = 1;
	public static final short GUC_LEVEL_2 = 2;

	public static final short GUC_MODE_0 = 0;
	public static final short GUC_MODE_1 = 1;
	public static final short GUC_MODE_2 = 2;
	public static final short GUC_MODE_17 = 17;

	public static final short GUC_STATE_0 = 0;
	public static final short GUC_STATE_1 = 1;

	public static final String SAVE_FILE_NAME = "gfmanager.sav";

	public static final int SAVE_RECORD_0 = 0;
	public static final int SAVE_RECORD_1 = 1;
	public static final int SAVE_RECORD_2 = 2;
	public static final int SAVE_RECORD_3 = 3;

	public static final short SAVE_STATUS_0 = 0;
	public static final short SAVE_STATUS_1 = 1;
	public static final short SAVE_STATUS_2 = 2;

	public static final int DIALOG_BOX_0 = 0;
	public static final int DIALOG_BOX_1 = 1;

	/**
	 * Again -1 for none and five contiguous inputs, 0 to 4.
	 */
	public static final int VSCROLL_INPUT_NONE = -1;

	public static final int VSCROLL_INPUT_0 = 0;
	public static final int VSCROLL_INPUT_1 = 1;
	public static final int VSCROLL_INPUT_2 = 2;
	public static final int VSCROLL_INPUT_3 = 3;
	public static final int VSCROLL_INPUT_4 = 4;

	public static final int VSCROLL_MODE_0 = 0;
	public static final int VSCROLL_MODE_1 = 1;

	/**
	 * The popup groups use separate ranges: inputs -1 to 2, hints 10 to 16, modes 20 to 22,
	 * results 30 to 31 and types 41 to 43. Unlike most groups here, a value from one popup group
	 * never equals a value from another popup group.
	 */
	public static final int POPUP_INPUT_NONE = -1;

	public static final int POPUP_INPUT_0 = 0;
	public static final int POPUP_INPUT_1 = 1;
	public static final int POPUP_INPUT_2 = 2;

	public static final int POPUP_HINT_10 = 10;
	public static final int POPUP_HINT_11 = 11;
	public static final int POPUP_HINT_12 = 12;
	public static final int POPUP_HINT_13 = 13;
	public static final int POPUP_HINT_14 = 14;
	public static final int POPUP_HINT_15 = 15;
	public static final int POPUP_HINT_16 = 16;

	public static final int POPUP_MODE_20 = 20;
	public static final int POPUP_MODE_21 = 21;
	public static final int POPUP_MODE_22 = 22;

	public static final int POPUP_RESULT_30 = 30;
	public static final int POPUP_RESULT_31 = 31;

	public static final int POPUP_TYPE_41 = 41;
	public static final int POPUP_TYPE_42 = 42;
	public static final int POPUP_TYPE_43 = 43;

	public static final int ATTACK_LIST_0 = 0;
	public static final int ATTACK_LIST_1 = 1;
	public static final int ATTACK_LIST_2 = 2;
	public static final int ATTACK_LIST_3 = 3;
	public static final int ATTACK_LIST_4 = 4;
	public static final int ATTACK_LIST_5 = 5;
	public static final int ATTACK_LIST_6 = 6;
	public static final int ATTACK_LIST_7 = 7;
	public static final int ATTACK_LIST_8 = 8;

	/**
	 * The styles are bytes written in hex, 0x00 to 0x07, so all eight fit in the low three bits.
	 */
	public static final byte ROW_STYLE_0 = 0x00;
	public static final byte ROW_STYLE_1 = 0x01;
	public static final byte ROW_STYLE_2 = 0x02;
	public static final byte ROW_STYLE_3 = 0x03;
	public static final byte ROW_STYLE_4 = 0x04;
	public static final byte ROW_STYLE_5 = 0x05;
	public static final byte ROW_STYLE_6 = 0x06;
	public static final byte ROW_STYLE_7 = 0x07;

	/**
	 * The nine steps are consecutive from 0 to 8, so adding 1 to a step reaches the next named
	 * one, up to FLOW_STEP_8.
	 */
	public static final int FLOW_STEP_0 = 0;
	public static final int FLOW_STEP_1 = 1;
	public static final int FLOW_STEP_2 = 2;
	public static final int FLOW_STEP_3 = 3;
	public static final int FLOW_STEP_4 = 4;
	public static final int FLOW_STEP_5 = 5;
	public static final int FLOW_STEP_6 = 6;
	public static final int FLOW_STEP_7 = 7;
	public static final int FLOW_STEP_8 = 8;

	/**
	 * The named values run from 0 to 11 and then jump to 18, so no constant here names 12 to 17. A
	 * loop from 0 to ITEM_ACTION_18 would pass through those six unnamed values.
	 */
	public static final short ITEM_ACTION_NONE = -1;
	public static final short ITEM_ACTION_0 = 0;
	public static final short ITEM_ACTION_1 = 1;
	public static final short ITEM_ACTION_2 = 2;
	public static final short ITEM_ACTION_3 = 3;
	public static final short ITEM_ACTION_4 = 4;
	public static final short ITEM_ACTION_5 = 5;
	public static final short ITEM_ACTION_6 = 6;
	public static final short ITEM_ACTION_7 = 7;
	public static final short ITEM_ACTION_8 = 8;
	public static final short ITEM_ACTION_9 = 9;
	public static final short ITEM_ACTION_10 = 10;
	public static final short ITEM_ACTION_11 = 11;
	public static final short ITEM_ACTION_18 = 18;

	public static final short ITEM_MODE_0 = 0;
	public static final short ITEM_MODE_1 = 1;

	/**
	 * The grid is 12 * 8 = 96 cells. A row-major index r * GRID_COLUMNS + c goes from 0 to 95 for
	 * r in 0..11 and c in 0..7.
	 */
	public static final int GRID_ROWS = 12;
	public static final int GRID_COLUMNS = 8;

	public static final int SLOT_0 = 0;
	public static final int SLOT_1 = 1;
	public static final int SLOT_2 = 2;

	/**
	 * The labels start at 15, not 0, and run to 40, which gives 26 values. An array indexed by
	 * them directly needs length 41; subtracting LABEL_15 first gives indexes 0 to 25.
	 */
	public static final int LABEL_15 = 15;
	public static final int LABEL_16 = 16;
	public static final int LABEL_17 = 17;
	public static final int LABEL_18 = 18;
	public static final int LABEL_19 = 19;
	public static final int LABEL_20 = 20;
	public static final int LABEL_21 = 21;
	public static final int LABEL_22 = 22;
	public static final int LABEL_23 = 23;
	public static final int LABEL_24 = 24;
	public static final int LABEL_25 = 25;
	public static final int LABEL_26 = 26;
	public static final int LABEL_27 = 27;
	public static final int LABEL_28 = 28;
	public static final int LABEL_29 = 29;
	public static final int LABEL_30 = 30;
	public static final int LABEL_31 = 31;
	public static final int LABEL_32 = 32;
	public static final int LABEL_33 = 33;
	public static final int LABEL_34 = 34;
	public static final int LABEL_35 = 35;
	public static final int LABEL_36 = 36;
	public static final int LABEL_37 = 37;
	public static final int LABEL_38 = 38;
	public static final int LABEL_39 = 39;
	public static final int LABEL_40 = 40;

	public static final int SCREEN_MODE_NONE = -1;
	public static final int SCREEN_MODE_0 = 0;
	public static final int SCREEN_MODE_1 = 1;
	public static final int SCREEN_MODE_2 = 2;
	public static final int SCREEN_MODE_3 = 3;
	public static final int SCREEN_MODE_4 = 4;
	public static final int SCREEN_MODE_5 = 5;
	public static final int SCREEN_MODE_6 = 6;
	public static final int SCREEN_MODE_7 = 7;

	/**
	 * This has the same value as SCREEN_MODE_0, so once compiled, the two cannot be told apart.
	 */
	public static final int SCREEN_START = 0;

	public static final int COMBAT_STATE_NONE = -1;
	public static final int COMBAT_STATE_0 = 0;
	public static final int COMBAT_STATE_1 = 1;
	public static final int COMBAT_STATE_2 = 2;
	public static final int COMBAT_STATE_3 = 3;
	public static final int COMBAT_STATE_4 = 4;
	public static final int COMBAT_STATE_5 = 5;
	public static final int COMBAT_STATE_6 = 6;
	public static final int COMBAT_STATE_7 = 7;
	public static final int COMBAT_STATE_8 = 8;
	public static final int COMBAT_STATE_9 = 9;

	/**
	 * The sixteen events run from 0 to 15, so each fits in four bits.
	 */
	public static final int COMBAT_EVENT_0 = 0;
	public static final int COMBAT_EVENT_1 = 1;
	public static final int COMBAT_EVENT_2 = 2;
	public static final int COMBAT_EVENT_3 = 3;
	public static final int COMBAT_EVENT_4 = 4;
	public static final int COMBAT_EVENT_5 = 5;
	public static final int COMBAT_EVENT_6 = 6;
	public static final int COMBAT_EVENT_7 = 7;
	public static final int COMBAT_EVENT_8 = 8;
	public static final int COMBAT_EVENT_9 = 9;
	public static final int COMBAT_EVENT_10 = 10;
	public static final int COMBAT_EVENT_11 = 11;
	public static final int COMBAT_EVENT_12 = 12;
	public static final int COMBAT_EVENT_13 = 13;
	public static final int COMBAT_EVENT_14 = 14;
	public static final int COMBAT_EVENT_15 = 15;

	public static final int SUMMARY_STEP_0 = 0;
	public static final int SUMMARY_STEP_1 = 1;
	public static final int SUMMARY_STEP_2 = 2;
	public static final int SUMMARY_STEP_3 = 3;
	public static final int SUMMARY_STEP_4 = 4;
	public static final int SUMMARY_STEP_5 = 5;

	public static final int HEALTH_STEP = 4;

	/**
	 * Each option, field, remap and pause group below starts at 0 and has no gaps, so its size is
	 * its highest value plus one. For example, OPTIONS_FIELD has 10 values and PAUSE_OPTION has 6,
	 * which is the modulus a wrap-around step such as (i + 1) % 10 would use.
	 */
	public static final int OPTION_DATA_0 = 0;
	public static final int OPTION_DATA_1 = 1;
	public static final int OPTION_DATA_2 = 2;

	public static final int IN_GAME_OPTION_0 = 0;
	public static final int IN_GAME_OPTION_1 = 1;
	public static final int IN_GAME_OPTION_2 = 2;
	public static final int IN_GAME_OPTION_3 = 3;

	public static final int EXIT_OPTION_0 = 0;
	public static final int EXIT_OPTION_1 = 1;

	public static final int OPTIONS_FIELD_0 = 0;
	public static final int OPTIONS_FIELD_1 = 1;
	public static final int OPTIONS_FIELD_2 = 2;
	public static final int OPTIONS_FIELD_3 = 3;
	public static final int OPTIONS_FIELD_4 = 4;
	public static final int OPTIONS_FIELD_5 = 5;
	public static final int OPTIONS_FIELD_6 = 6;
	public static final int OPTIONS_FIELD_7 = 7;
	public static final int OPTIONS_FIELD_8 = 8;
	public static final int OPTIONS_FIELD_9 = 9;

	public static final int REMAP_FIELD_0 = 0;
	public static final int REMAP_FIELD_1 = 1;
	public static final int REMAP_FIELD_2 = 2;
	public static final int REMAP_FIELD_3 = 3;

	public static final int PAUSE_OPTION_0 = 0;
	public static final int PAUSE_OPTION_1 = 1;
	public static final int PAUSE_OPTION_2 = 2;
	public static final int PAUSE_OPTION_3 = 3;
	public static final int PAUSE_OPTION_4 = 4;
	public static final int PAUSE_OPTION_5 = 5;

	// bit flags
	public static final int FLAG_NONE = 0;
	/**
	 * FLAG_NONE has no bits set. Every other flag is a different power of two, from 16 (bit 4) up
	 * to 8192 (bit 13), so flags combine with |: FLAG_16 | FLAG_256 is 272, and (mask & FLAG_256)
	 * != 0 tests one flag. No name here covers 128, 512 or 1024.
	 */
	public static final int FLAG_16 = 16;
	public static final int FLAG_32 = 32;
	public static final int FLAG_64 = 64;
	public static final int FLAG_256 = 256;
	public static final int FLAG_2048 = 2048;
	public static final int FLAG_4096 = 4096;
	public static final int FLAG_8192 = 8192;
}
