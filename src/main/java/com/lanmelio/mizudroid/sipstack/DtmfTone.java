/*
 * Maps each DTMF key to a pair of frequencies on a 4x4 keypad grid, where the row picks from
 * lowFreqs and the column from highFreqs. Sixteen shared constants cover 0–9, *, # and A–D. The
 * public constructor builds the same pairs from a symbol string and is tied to a PhoneCore for
 * warnings. startIndex and endIndex start at -1 and are not changed in this class.
 */
package com.lanmelio.mizudroid.sipstack;

public final class DtmfTone
{
    /**
     * Row frequencies in Hz: index 0 is the row of 1, 2, 3 and A, and index 3 the row of *, 0, #
     * and D.
     */
    private static final double[] lowFreqs = { 697, 770, 852, 941 };
    /**
     * Column frequencies in Hz: index 0 is the column of 1, 4, 7 and *, and index 3 the column of
     * A, B, C and D.
     */
    private static final double[] highFreqs = { 1209, 1336, 1477, 1633 };

    /**
     * For example, 0 sits in the bottom row and second column, so it pairs 941 Hz with 1336 Hz.
     */
    public static final DtmfTone ZERO = new DtmfTone("0", lowFreqs[3], highFreqs[1]);
    public static final DtmfTone ONE = new DtmfTone("1", lowFreqs[0], highFreqs[0]);
    public static final DtmfTone TWO = new DtmfTone("2", lowFreqs[0], highFreqs[1]);
    public static final DtmfTone THREE = new DtmfTone("3", lowFreqs[0], highFreqs[2]);
    public static final DtmfTone FOUR = new DtmfTone("4", lowFreqs[1], highFreqs[0]);
    public static final DtmfTone FIVE = new DtmfTone("5", lowFreqs[1], highFreqs[1]);
    public static final DtmfTone SIX = new DtmfTone("6", lowFreqs[1], highFreqs[2]);
    public static final DtmfTone SEVEN = new DtmfTone("7", lowFreqs[2], highFreqs[0]);
    public static final DtmfTone EIGHT = new DtmfTone("8", lowFreqs[2], highFreqs[1]);
    public static final DtmfTone NINE = new DtmfTone("9", lowFreqs[2], highFreqs[2]);
    public static final DtmfTone STAR = new DtmfTone("*", lowFreqs[3], highFreqs[0]);
    public static final DtmfTone POUND = new DtmfTone("#", lowFreqs[3], highFreqs[2]);
    public static final DtmfTone KEY_A = new DtmfTone("A", lowFreqs[0], highFreqs[3]);
    public static final DtmfTone KEY_B = new DtmfTone("B", lowFreqs[1], highFreqs[3]);
    public static final DtmfTone KEY_C = new DtmfTone("C", lowFreqs[2], highFreqs[3]);
    public static final DtmfTone KEY_D = new DtmfTone("D", lowFreqs[3], highFreqs[3]);

    private String symbol;
    double lowFreq;
    double highFreq;

    /**
     * Only the public constructor sets stack; the shared constants keep it null.
     */
    PhoneCore stack = null;
    int startIndex = -1;
    int endIndex = -1;
    
    /**
     * symbol must not be null, since equals is called on it. Matching is case-sensitive, so a
     * lowercase "a" falls into the final branch, and that branch needs a non-null stack.
     */
    public DtmfTone(PhoneCore stack, final String symbol)
    {
	this.stack = stack;
	if (symbol.equals("0"))
	{
	    init(symbol, lowFreqs[3], highFreqs[1]);
	}
	else if (symbol.equals("1"))
	{
	    init(symbol, lowFreqs[0], highFreqs[0]);
	}
	else if (symbol.equals("2"))
	{
	    init(symbol, lowFreqs[0], highFreqs[1]);
	}
	else if (symbol.equals("3"))
	{
	    init(symbol, lowFreqs[0], highFreqs[2]);
	}
	else if (symbol.equals("4"))
	{
	    init(symbol, lowFreqs[1], highFreqs[0]);
	}
	else if (symbol.equals("5"))
	{
	    init(symbol, lowFreqs[1], highFreqs[1]);
	}
	else if (symbol.equals("6"))
	{
	    init(symbol, lowFreqs[1], highFreqs[2]);
	}
	else if (symbol.equals("7"))
	{
	    init(symbol, lowFreqs[2], highFreqs[0]);
	}
	else if (symbol.equals("8"))
	{
	    init(symbol, lowFreqs[2], highFreqs[1]);
	}
	else if (symbol.equals("9"))
	{
	    init(symbol, lowFreqs[2], highFreqs[2]);
	}
	else if (symbol.equals("*"))
	{
	    init(symbol, lowFreqs[3], highFreqs[0]);
	}
	else if (symbol.equals("#"))
	{
	    init(symbol, lowFreqs[3], highFreqs[2]);
	}
	else if (symbol.equals("A"))
	{
	    init(symbol, lowFreqs[0], highFreqs[3]);
	}
	else if (symbol.equals("B"))
	{
	    init(symbol, lowFreqs[1], highFreqs[3]);
	}
	else if (symbol.equals("C"))
	{
	    init(symbol, lowFreqs[2], highFreqs[3]);
	}
	else if (symbol.equals("D"))
	{
	    init(symbol, lowFreqs[3], highFreqs[3]);
	}
	else
	{
	    // Any other symbol keeps its text but gets the # pair, 941 Hz with 1477 Hz, and a warning
	    // is logged at level 3.
	    init(symbol, lowFreqs[3], highFreqs[2]);
	    stack.log(3,"WARNING,invalid dtmf: " + symbol, false);
	}
    }

    /**
     * Used only for the static constants, which have no stack.
     */
    private DtmfTone(final String symbol, final double lowFreq, final double highFreq)
    {
	init(symbol, lowFreq, highFreq);
    }

    /**
     * Shared by both constructors; it stores the values without checking them.
     */
    private void init(final String symbol, final double lowFreq, final double highFreq)
    {
	this.symbol = symbol;
	this.lowFreq = lowFreq;
	this.highFreq = highFreq;
    }
}
