/*
 * Models one menu entry or a page's command set: a text id, flags decoded from one byte, an
 * optional condition id, and eight command lists, one per Menu action index. A conditional item
 * consults the menu's condition table in one of two ways, either as an enable switch or as an
 * availability switch.
 */
package TALTEDEX;

import java.util.Vector;

public class MenuItem
{

  public static final String N = "";

  private int textId;
  private int conditionId;

  // Flagi Konfiguracyjne //
  public boolean isTextDynamic = false;
  public boolean isConditional = false;
  public boolean isConditionalEnabled = false;

  /**
   * The index is the action, 0 to 7; each element is an int[] holding a type followed by its
   * arguments.
   */
  Vector actions[];

  public MenuItem()
  {
    actions = new Vector[8];
    actions[0] = new Vector();
    actions[1] = new Vector();
    actions[2] = new Vector();
    actions[3] = new Vector();
    actions[4] = new Vector();
    actions[5] = new Vector();
    actions[6] = new Vector();
    actions[7] = new Vector();
  }

  public void setTextId( int textId )
  {
    this.textId = textId;
  }

  public int getTextId()
  {
    return textId;
  }

  public void setConditionId( int conId )
  {
    this.conditionId = conId;
  }

  public int getConditionId()
  {
    return conditionId;
  }

  // Item warunkowy typu enable - stan z tabeli warunkow
  public boolean isEnabled( Menu menu )
  {
    // Only enable-type conditional items read the table, so flag 0x06 makes this follow the
    // condition while isAvailable stays true.
    if( true == this.isConditional )
    {
      if( true == this.isConditionalEnabled )
      {
        return menu.getCondition( getConditionId() );
      }
    }
    return true;
  }

  // Item warunkowy typu available (ukrywanie) - stan z tabeli warunkow
  public boolean isAvailable( Menu menu )
  {
    // Flag 0x02 without 0x04 selects this kind; items that are not conditional are always
    // available.
    if( this.isConditional & !this.isConditionalEnabled )
    {
      return menu.getCondition( getConditionId() );
    }
    return true;
  }

  public void addCommand( int action, int[] arg )
  {
    actions[action].addElement( arg );
  }

  public void removeCommand( int action, int ix )
  {}

  public int[] getCommand( int action, int ix )
  {
    return (int[]) actions[action].elementAt( ix );
  }

  public int getCommandsCount( int action )
  {
    return actions[action].size();
  }

  /**
   * Returns a new Vector holding the same arrays, so adding or removing entries leaves the item
   * untouched, but changing an array does not.
   */
  public Vector getCommands( int action )
  {
    Vector ret = new Vector();
    for( int ix = 0; ix < actions[action].size(); ++ix )
    {
      ret.addElement( actions[action].elementAt( ix ) );
    }
    return ret;
  }

  /**
   * Each bit sets its field to true or false, so a second call fully replaces the earlier flags;
   * bits above the low three are ignored.
   */
  public void setFlag( byte flag )
  {
    if( ( flag & 0x01 ) != 0 )   // dynamiczny tekst
    {
      this.isTextDynamic = true;   // tekst z DynamicTextTable

    }
    else
    {
      this.isTextDynamic = false;
    }

    // Do isEnabled i isAvailable //
    if( ( flag & 0x02 ) != 0 )   // Item warunkowy
    {
      this.isConditional = true;

    }
    else
    {
      this.isConditional = false;
    }

    // Do isEnabled i isAvailable //
    if( ( flag & 0x04 ) != 0 )   // Rodzaj warunku: enable czy available
    {
      this.isConditionalEnabled = true;   // true jesli enable

    }
    else
    {
      this.isConditionalEnabled = false;  // false jesli available
    }
  }

  public boolean getTextDynamicFlag()
  {
    return isTextDynamic;
  }

  public void setTextDynamicFlag( boolean isDynamic )
  {
    isTextDynamic = isDynamic;
  }

}
