/*
 * Drives VirtualKeyboard with synthetic mouse presses at key centres and records each character
 * its listener reports. It checks one-shot Shift and AltGr, sticky Caps Lock, dead keys and
 * presses that type nothing.
 */
package wow.keyboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/**
 * Key presses through the panel's own mouse handling, on the de_DE key map (keys of 40 x 40 pixels).
 */
class VirtualKeyboardTest
{
    final StringBuilder typed = new StringBuilder();

    VirtualKeyboard keyboard( String locale )
    {
        VirtualKeyboard kb = new VirtualKeyboard( false, locale );
        kb.addKeyListener( c -> typed.append( c ) );
        return kb;
    }

    /** Presses the key in the given row and column. */
    static void press( VirtualKeyboard kb, int row, int column )
    {
        // The centre of a key is at x = column*40+20, y = row*40+20. For example, A at row 2,
        // column 1 is pressed at x 60, y 100.
        kb.dispatchEvent( new MouseEvent( kb, MouseEvent.MOUSE_PRESSED, 0, 0, column * 40 + 20, row * 40 + 20, 1, false ) );
    }

    static final int[] A = { 2, 1 }, Q = { 1, 1 }, X = { 3, 3 }, CIRCUMFLEX = { 0, 0 }, ACUTE = { 0, 12 }, BACKSPACE = { 0, 13 },
            CAPS = { 2, 0 }, SHIFT = { 3, 0 }, ALTGR = { 4, 0 }, SPACE = { 4, 5 };

    void type( VirtualKeyboard kb, int[]... keys )
    {
        for( int[] key : keys )
            press( kb, key[0], key[1] );
    }

    @Test
    void modifiersActOnceCapsLockStays()
    {
        VirtualKeyboard kb = keyboard( "de_DE" );
        type( kb, A, SHIFT, A, A, ALTGR, Q, Q, CAPS, A, X, CAPS, A, BACKSPACE );
        // Shift and AltGr change only the next key (A, then a; @, then q), while Caps Lock holds
        // for A and X until it is pressed again.
        assertEquals( "aAa@qAXa\b", typed.toString() );
    }

    @Test
    void deadKeysCombineOrAreSentBeforeTheKey()
    {
        VirtualKeyboard kb = keyboard( "de_DE" );
        type( kb, CIRCUMFLEX, A, ACUTE, SHIFT, A, SHIFT, ACUTE, A, CIRCUMFLEX, X, CIRCUMFLEX, SPACE );
        // A dead key followed by a letter gives one combined letter; followed by X or space, the
        // accent is sent alone, before x or by itself.
        assertEquals( "âÁà^x^", typed.toString() );
    }

    @Test
    void aPointOutsideEveryKeyAndAnUnknownLocale()
    {
        VirtualKeyboard kb = keyboard( "xx_YY" );
        // Point 580,180 lies in column 14 of row 4, and 40,60 lies exactly between columns 0 and 1
        // of row 1; neither may type anything.
        kb.dispatchEvent( new MouseEvent( kb, MouseEvent.MOUSE_PRESSED, 0, 0, 580, 180, 1, false ) );
        kb.dispatchEvent( new MouseEvent( kb, MouseEvent.MOUSE_PRESSED, 0, 0, 40, 60, 1, false ) );
        assertEquals( "", typed.toString() );
        // The unknown locale still yields a layout in which A types a.
        type( kb, A );
        assertEquals( "a", typed.toString() );
    }
}
