/*
 * Implements a multi-tap text field. update is called each frame with the elapsed milliseconds
 * and, from C.getAction and C.getLastKeyPressed, appends a character, cycles the last one through
 * its key's row of CHARS, deletes one, or ends editing; paint then draws the buffer centred on
 * positionX. The buffer keeps the cursor character right after the last typed one, and the timeMS
 * countdown decides whether a repeated press cycles or starts a new character. The key table is
 * static, built once and shared by all instances.
 */
package TALTEDEX;

import TorbeRix.C;
import TorbeRix.Txt;

import javax.microedition.lcdui.Graphics;

public class Edit
{
  // Stale //
  public static final String          N                         = "";

  /**
   * Alphanumeric cycles through the whole row, alpha cycles only over letters A–Z, and numeric
   * types the row's digit at once with no cycling.
   */
  public static final int             EDIT_MODE_ALPHANUMERIC    = 0;
  public static final int             EDIT_MODE_ALPHA           = 1;
  public static final int             EDIT_MODE_NUMERIC         = 2;

  public static final char            BLINKING_CHAR             = '_';
  private static final int            KEY_TIME_MS               = 500;  // Czas oczekiwania Na Akcje Po Wciśnięciu Klawisza
  private static final int            BLINK_TIME_MS             = 500;  // Czas migania Kursora

  // Lokalna tabela wartości Na Klawiszach
  private static final String[] CHARS                     =
    {
    ".1",
    "ABC2",
    "DEF3",
    "GHI4",
    "JKL5",
    "MNO6",
    "PQRS7",
    "TUV8",
    "WXYZ9",
    " 0",
    "*@",
    "#_-"
    };

  // Tabela Mapująca Klawisze Platformowe C Na Klawisze Tekstowe
  private static int[] keys;

  // Zmienne //
  private char[]        text;                                       // Pole Tekstowe
  /**
   * text[textLen] always holds BLINKING_CHAR, so textLen runs from 0 to maxChars.
   */
  private int           textLen;                                    // Długość Napisu W Polu Tekstowym
  /**
   * Clamped at 0 by update; while it is above 0, a repeated press of lastKey cycles instead of
   * appending.
   */
  private int           timeMS;                                     // Czas oczekiwania Na Akcje Po Wciśnięciu Klawisza
  private int           maxChars;                                   // Wielkość Pola Tekstowego
  private int           lastKey;                                    // Ostatnio Wciśnięty Klawisz Z Cyfrą
  private Txt           txt;                                        // Obiekt Obsługi Tekstu
  private int           lifeTimeeMS;                                // Czas życia - Liczony Do Migania Kursora
  private boolean       isTextAccepted;                             // Czy Wpisany Zatwierdzony Znak [Return]

  private int           editMode;                                   // Tryb Edycji Pola Tekstowego
  private int           positionX;                                  // Pozycja X Pola Tekstowego
  private int           positionY;                                  // Pozycja Y Pola Tekstowego
  private int           anchorPoint;                                // Odniesienie Pozycji

  /**
   * The buffer has maxChars + 1 slots so the cursor fits after a full field; the initial text must
   * not be longer than maxChars.
   */
  public Edit( char[] text, Txt txt, int maxChars )
  {
    this.txt = txt;
    this.maxChars = maxChars;
    this.text = new char[this.maxChars + 1];

    // Wypełnienie Tablicy
    for( int i = maxChars; i >= 0; --i )
    {
      this.text[i] = (char) 0;
    }

    // Inicjalizacja Tekstu Od Początku
    if( text != null )
    {
      for( int i = text.length - 1; i >= 0; --i )
      {
        this.text[i] = text[i];  // Kopia Sekwencji Tekstu
      }
      this.textLen = text.length;
    }
    else
    {
      this.textLen = 0;
    }

    this.text[this.textLen] = BLINKING_CHAR;
    this.isTextAccepted = false;
    this.editMode = EDIT_MODE_ALPHANUMERIC;

    initKeyTable();
  }

  public Edit( char[] text, Txt txt, int maxChars, int editMode )
  {
    this.txt = txt;
    this.maxChars = maxChars;
    this.text = new char[this.maxChars + 1];

    // Wypełnienie Tablicy
    for( int i = maxChars; i >= 0; --i )
    {
      this.text[i] = (char) 0;
    }

    // Inicjalizacja Tekstu Od Początku
    if( text != null )
    {
      for( int i = text.length - 1; i >= 0; --i )
      {
        this.text[i] = text[i];  // Kopia Sekwencji Tekstu
      }
      this.textLen = text.length;
    }
    else
    {
      this.textLen = 0;
    }

    this.text[this.textLen] = BLINKING_CHAR;
    this.isTextAccepted = false;
    this.editMode = editMode;

    initKeyTable();
  }

  /**
   * Returns true only when editing ends: SOFT1 accepts, while SOFT2 or CANCEL on an empty field
   * leaves without accepting, and isTextAccepted tells the two apart.
   */
  public boolean update( int deltaTimeMS )
  {
    lifeTimeeMS += deltaTimeMS; // Liczenie czasu Życia

    timeMS -= deltaTimeMS;
    if( timeMS < 0 )
    {
      timeMS &= timeMS ^ timeMS;  // timeMS = 0
    }

    if( C.isKeyChanged() == false )
    {
      return false;
    }

    if( C.getAction() == C.ACTION_SOFT2 ||
        C.getAction() == C.ACTION_CANCEL )
    {
      // On a non-empty field this deletes one character, and update goes on to return false.
      if( false == deleteLastChar() )
      {
        isTextAccepted = false;   // Wyjście Bez Znaku
        return true;
      }
    }
    else if( C.getAction() == C.ACTION_SOFT1 )
    {
      C.keyClear();
      isTextAccepted = true;
      return true;
    }
    else if( C.getAction() == C.ACTION_RIGHT &&
             C.getLastKeyPressed() != C.getKey( 11 ) )
    {
      // Zeroing the countdown makes the next press, even of the same key, append a new character.
      // C.getKey( 11 ), which is keys[5], is excluded from this branch so that it reaches the
      // typing branch.
      timeMS &= timeMS ^ timeMS;  // timeMS = 0;
      C.keyClear();
    }
    else
    {
      if( C.getLastKeyPressed() == 0 )
      {
        return false;
      }

      // Unmapped keys give -1 and are dropped, but they are still cleared below.
      int keyIndex = getKeyIndex( C.getLastKeyPressed() );
      if( keyIndex >= 0 )
      {
        // E.g. two presses of the key at index 1 within 500 ms give 'A' and then 'B' in the same
        // slot; a longer pause gives 'A' followed by a new 'A'.
        if( timeMS > 0 )
        {
          nextSequenceChar( keyIndex );
        }
        else
        {
          newChar( keyIndex );
        }
      }
      C.keyClear();
    }
    return false;
  }

  public void paint( Graphics g )
  {
    // Measures only the typed characters, so the blinking cursor does not shift the text, and
    // subtracts half the width to centre it: a width of 60 at positionX 120 starts drawing at 90.
    int textLen = txt.getTextWidth( text, this.textLen );

    int drawLen = this.textLen;

    // lifeTimeeMS 1200 is period 2, which is even, so the cursor shows; 1600 is period 3, so it is
    // hidden.
    if( ( lifeTimeeMS / BLINK_TIME_MS & 1 ) == 0 )
    {
      drawLen += 1;
    }
    // Wyświetlanie
    txt.drawText( g, text, drawLen,
                  positionX - ( textLen >> 1 ), positionY, 0x06 );
  }

  public String getText()
  {
    String tmpStr = N;

    for( int i = 0; i < textLen; ++i )
    {
      tmpStr = tmpStr + text[i];
    }
    return ( tmpStr );
  }

  public void setPositionX( int positionX )
  {
    this.positionX = positionX;
  }

  public int getPositionX()
  {
    return positionX;
  }

  public void setPositionY( int positionY )
  {
    this.positionY = positionY;
  }

  public int getPositionY()
  {
    return positionY;
  }

  public void setAnchorPoint( int anchorPoint )
  {
    this.anchorPoint = anchorPoint;
  }

  public int getAnchorPoint()
  {
    return anchorPoint;
  }

  public boolean isTextAccepted()
  {
    return isTextAccepted;
  }

  /**
   * Later calls return at once. Entry i is the key that selects row i of CHARS.
   */
  public static void initKeyTable()
  {
    if( null != keys )
    {
      return;
    }
    keys = new int[12];
    keys[0] = C.getKey( 6 );
    keys[1] = C.getKey( 7 );
    keys[2] = C.getKey( 8 );
    keys[3] = C.getKey( 9 );
    keys[4] = C.getKey( 10 );
    keys[5] = C.getKey( 11 );
    keys[6] = C.getKey( 12 );
    keys[7] = C.getKey( 13 );
    keys[8] = C.getKey( 14 );
    keys[9] = C.getKey( 15 );
    keys[10] = C.getKey( 19 );
    keys[11] = C.getKey( 18 );
  }

  /**
   * Returns false on an empty field, which update treats as leaving; the freed slot takes the
   * cursor.
   */
  private boolean deleteLastChar()
  {
    if( textLen <= 0 )
    {
      return false;
    }
    text[--textLen] = BLINKING_CHAR;  // Usunięcie Znaku
    timeMS &= timeMS ^ timeMS;  // timeMS = 0; the next press starts a new char
    return true;
  }

  /**
   * A full field leaves everything unchanged, lastKey and the countdown included. In alpha mode a
   * row with no letters keeps its first character: ".1" steps to '1', back to '.', and stops
   * there.
   */
  private void newChar( int keyIndex )
  {
    if( textLen < maxChars )
    {
      char c = 0;  // Zmienna znakowa C

      switch( editMode )
      {
        case EDIT_MODE_ALPHANUMERIC:

          c = getFirstCharFromSequence( keyIndex );
          timeMS = KEY_TIME_MS;
          break;

        case EDIT_MODE_ALPHA:

          c = getFirstCharFromSequence( keyIndex );
          if( c < 'A' || c > 'Z' )
          {
            c = getNextAlphaCharFromSequence( keyIndex, c );
          }
          timeMS = KEY_TIME_MS;
          break;

        case EDIT_MODE_NUMERIC:

          // Steps from the row's first character to its digit, e.g. "ABC2" gives '2'; "*@" and
          // "#_-" have no digit, so they give 0 and nothing is stored.
          c = getNextNumericCharFromSequence( keyIndex,
                                  getFirstCharFromSequence( keyIndex ) );
          timeMS &= timeMS ^ timeMS;  // timeMS = 0;
          break;
      }

      if( c != 0 )
      {
        text[textLen] = c;
        text[++textLen] = BLINKING_CHAR;
      }
      lastKey = keyIndex;
    }
  }

  /**
   * A different key appends. The same key replaces the character before the cursor, which relies
   * on newChar having already stored one there.
   */
  private void nextSequenceChar( int keyIndex )
  {
    if( keyIndex != lastKey )
    {
      newChar( keyIndex );
    }
    else
    {
      char c = 0;

      switch( editMode )
      {
        case EDIT_MODE_ALPHANUMERIC:

        c = getNextCharFromSequence(
                  keyIndex, text[textLen - 1] );
        timeMS = KEY_TIME_MS;
        break;

        case EDIT_MODE_ALPHA:

        c = getNextAlphaCharFromSequence(
                  keyIndex, text[textLen - 1] );
        timeMS = KEY_TIME_MS;
        break;

        case EDIT_MODE_NUMERIC:

        c = getNextNumericCharFromSequence(
                  keyIndex, text[textLen - 1] );
        timeMS &= timeMS ^ timeMS;  // timeMS = 0;
        break;
      }

      if( c != 0 )
      {
        text[textLen - 1] = c;
      }
      lastKey = keyIndex;
    }
  }

  // Tekst dla poszczególnych Klawiszy
  public static char getNextCharFromSequence( int keyIndex, char c )
  {
    // indexOf gives -1 for a character not in the row, so the increment restarts at entry 0; past
    // the last entry it also wraps, e.g. '2' on "ABC2" gives 'A'.
    int ret = CHARS[keyIndex].indexOf( c );
    if( ++ret >= CHARS[keyIndex].length() )
    {
      ret = 0;
    }
    return CHARS[keyIndex].charAt( ret );
  }

  /**
   * Stops at a letter A–Z or on returning to c, so a row without letters gives c back; 'C' on
   * "ABC2" skips '2' and gives 'A'.
   */
  public static char getNextAlphaCharFromSequence( int keyIndex, char c )
  {
    char oldC = c;

    do
    {
      c = getNextCharFromSequence( keyIndex, c );
    } while( ( c >= 'A' && c <= 'Z' ) == false && oldC != c );
    return c;
  }

  /**
   * Returns 0 when a full cycle finds no digit.
   */
  public static char getNextNumericCharFromSequence( int keyIndex, char c )
  {
    char oldC = c;

    do
    {
      c = getNextCharFromSequence( keyIndex, c );
      if( c >= '0' && c <= '9' )
      {
        return c;
      }
    } while( oldC != c );
    return 0;
  }

  public static char getFirstCharFromSequence( int keyIndex )
  {
    return CHARS[keyIndex].charAt( 0 );
  }

  /**
   * Needs initKeyTable to have run, which each constructor does.
   */
  public static int getKeyIndex( int key )
  {
    for( int i = 0; i < keys.length; ++i )
    {
      if( key == keys[i] )
      {
        return i;
      }
    }
    return -1;
  }
}
