/*
 * Holds the pages of a menu, the page on show, a list of layout boxes and two caller-filled
 * tables: dynamic texts and boolean conditions. load reads a binary resource into MenuPage and
 * MenuItem objects, with each page's first item record taken as page-wide commands and the rest as
 * items, then sizes both tables from the largest ids it met. Command lookups go per action index,
 * ON_SOFT_LEFT to ON_SELECT, through the current page and give null or 0 until one is set. The
 * textMenu methods build a TextBox and fit it inside the current layout box.
 */
package TALTEDEX;

import TorbeRix.Anim;
import TorbeRix.C;
import TorbeRix.Txt;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Menu
{
  // Stale //
  public static final String          N                         = "";
  public static final String          EXT                       = ".smi";  // Rozszerzenie plikow menu
  /**
   * Action indices; they select one of each MenuItem's eight command lists, and load reads an
   * item's commands in this order.
   */
  public static final int ON_SOFT_LEFT = 0;
  public static final int ON_SOFT_RIGHT = 1;
  public static final int ON_LEFT = 2;
  public static final int ON_RIGHT = 3;
  public static final int ON_UP = 4;
  public static final int ON_DOWN = 5;
  public static final int ON_FIRE = 6;
  public static final int ON_SELECT = 7;


  /**
   * Lower bound for the dynamic text table size that load computes, whatever text ids the file
   * uses.
   */
  private static final int CFG_MIN_DYNAMIC_TEXT_TABLE_SIZE = 10;
  // Zmienne //
  public Txt text;
  public Anim guiGfx;
  private Vector pages;
  private MenuPage pageCurrent;
  /**
   * Indexed by the text id of items flagged dynamic; filled through setTextForTable.
   */
  char[][] textTable;
  /**
   * Indexed by condition id; read by MenuItem.isEnabled and isAvailable.
   */
  boolean[] conditionsTable;
  TextBox textBox = null;

  // Obsługa Layout Boxes //
  private Vector layoutBoxes;
  private LayoutBox layoutBoxCurrent = null;

  public LayoutBox getLayoutBoxCurrent()
  {
    return layoutBoxCurrent;
  }

  /**
   * Leaves both tables null until load or the Alloc methods create them.
   */
  public Menu()
  {
    pages = new Vector();
    layoutBoxes = new Vector();
  }

  /**
   * load later replaces both tables with its own sizes.
   */
  public Menu( int conditionsCount, int dynamicTextCount )
  {
    this.textTable = new char[dynamicTextCount][];
    this.conditionsTable = new boolean[conditionsCount];

    pages = new Vector();
    layoutBoxes = new Vector();
  }

  public void paint( Graphics g )
  {
    if( pageCurrent != null )
    {
      pageCurrent.paint( g );
    }
  }

  /**
   * Returns the new page count, so the page just added has id count - 1; the first page added
   * returns 1 and has id 0.
   */
  public int addPage( MenuPage page )
  {
    pages.addElement( page );
    page.setMenuSystem( this );
    return pages.size();
  }

  /**
   * Later pages shift down by one, so their ids change.
   */
  public int removePage( int pageId )
  {
    pages.removeElementAt( pageId );
    return pages.size();
  }

  /**
   * Returns null for ids at or past the page count.
   */
  public MenuPage getPage( int pageId )
  {
    if( pageId < pages.size() )
    {
      return (MenuPage) pages.elementAt( pageId );
    }
    else
    {
      return null;
    }
  }

  /**
   * Compares by reference and returns -1 for null or a page that was never added.
   */
  public int getPageId( MenuPage thispage )
  {
    if( thispage != null )
    {
      for( int i = 0; i < pages.size(); ++i )
      {
        if( thispage == (MenuPage) pages.elementAt( i ) )
        {
          return i;
        }
      }
    }
    return -1;
  }

  public int getCurrentPageId()
  {
    return getPageId( pageCurrent );
  }

  public MenuPage getCurrentPage()
  {
    return pageCurrent;
  }

  public void setCurrentPage( int pageId )
  {
    pageCurrent = (MenuPage) pages.elementAt( pageId );
    pageCurrent.selectionTest();
  }

  public void setCurrentPage( MenuPage page )
  {
    pageCurrent = page;
    pageCurrent.selectionTest();
  }

  public Txt getText()
  {
    return text;
  }

  public void setText( Txt text )
  {
    this.text = text;

    // Na wszystkich Layout Boxes w menu //
    for( int i = 0; i < layoutBoxes.size(); ++i )
    {
      ( (LayoutBox) layoutBoxes.elementAt( i ) ).setText( text );
    }
  }

  public void setGuiGfx( Anim guiGfx )
  {
    this.guiGfx = guiGfx;

    // Na wszystkich Layout Boxes w menu //
    for( int i = 0; i < layoutBoxes.size(); ++i )
    {
      ( (LayoutBox) layoutBoxes.elementAt( i ) ).setGuiGfx( guiGfx );
    }
  }

  /**
   * This and the other command getters give null or 0 while no page is current.
   */
  public Vector getCommands( int action )
  {
    if( pageCurrent != null )
    {
      return pageCurrent.getCommands( action );
    }
    else
    {
      return null;
    }
  }

  public Vector getCommandsPageOnly( int action )
  {
    if( pageCurrent != null )
    {
      return pageCurrent.getCommandsPageOnly( action );
    }
    else
    {
      return null;
    }
  }

  public Vector getCommandsItemOnly( int action )
  {
    if( pageCurrent != null )
    {
      return pageCurrent.getCommandsItemOnly( action );
    }
    else
    {
      return null;
    }
  }

  /**
   * A negative action also gives 0.
   */
  public int getCommandsCount( int action )
  {
    if( pageCurrent != null &&
        action >= 0 )
    {
      return pageCurrent.getCommandsCount( action );
    }
    else
    {
      return 0;
    }
  }

  public int getCommandsCountOnPageSelect()
  {
    if( pageCurrent != null )
    {
      return pageCurrent.getCommandscountPageOnly( ON_SELECT );
    }
    else
    {
      return 0;
    }
  }

  public int getCommandsCountOnItemSelect()
  {
    if( pageCurrent != null )
    {
      return pageCurrent.getCommandsCountItemOnly( ON_SELECT );
    }
    else
    {
      return 0;
    }
  }

  public char[] getTextFromTable( int index )
  {
    return textTable[index];
  }

  public void setTextForTable( char[] text, int index )
  {
    this.textTable[index] = text;
  }

  public boolean getCondition( int index )
  {
    return conditionsTable[index];
  }

  public void setCondition( int index, boolean condition )
  {
    this.conditionsTable[index] = condition;
  }

  /**
   * Appends the pages it reads to any already added. Both tables are set to null first, so if
   * reading fails they stay null, the error is passed to C.err with the file name, and pages read
   * before the failure remain.
   */
  public void load( MIDlet c, String name )
  {
    int commands, item, page, action, commandsCount, pagesCount, itemsCount;
    int[] argsCount;
    DataInputStream file = null;

    int cfgTextDynamicTableSize = CFG_MIN_DYNAMIC_TEXT_TABLE_SIZE;
    int cfgConditionsTableSize = 0;

    file = new DataInputStream( c.getClass().getResourceAsStream( name ) );

    try
    {
      this.textTable = null;
      this.conditionsTable = null;

      // 4 pierwsze bajty naglowka pliku - pomijane
      file.readByte();
      file.readByte();
      file.readByte();
      file.readByte();

      // Rodzaje Ilości Argumentów //
      commandsCount = file.readUnsignedByte();
      // argsCount[t] is how many 16-bit arguments a command of type t carries; commandsCount is
      // reused below for per-action counts.
      argsCount = new int[commandsCount];
      for( commands = 0; commands < commandsCount; ++commands )
      {
        argsCount[commands] = (int) file.readUnsignedByte();
      }

      // Odczyt Stron //
      pagesCount = (int) file.readUnsignedByte();

      // Per page: signed left and right soft key bytes, an item count, then the item records.
      for( page = 0; page < pagesCount; ++page )
      {
        MenuPage pageBuf = new MenuPage( this );
        this.addPage( pageBuf );

        // Strona //
        pageBuf.setSoftLeft( file.readByte() );
        pageBuf.setSoftRight( file.readByte() );
        itemsCount = (int) file.readUnsignedByte();

        // Odczyt Elementow Strony //
        for( item = 0; item < itemsCount; ++item )
        {
          // Item record: text id, flag byte, a condition id only if the flag marks the item
          // conditional, then for each of the eight actions a count followed by that many
          // commands.
          MenuItem itemBuf = new MenuItem();

          // Ustawienie Textu Itemu //
          int temp = (int) file.readUnsignedByte();
          itemBuf.setTextId( temp );

          // Flaga Itemu INFORMUJĄCA o tym czy tekst jest dynamiczny lub czy Item is Conditional //
          itemBuf.setFlag( (byte) file.readUnsignedByte() );

          // Tracks the largest dynamic text id seen; the value never drops below the minimum of
          // 10.
          if( itemBuf.isTextDynamic == true && temp > cfgTextDynamicTableSize )
          {
            cfgTextDynamicTableSize = temp;  // Ustawiamy wielkość tablicy dynamicznej dla tekstów Menu
          }

          // Item warunkowy - odczyt id warunku
          if( itemBuf.isConditional == true )
          {
            temp = (int) file.readUnsignedByte();
            itemBuf.setConditionId( temp );
            if( temp > cfgConditionsTableSize )
            {
              cfgConditionsTableSize = temp;
            }
          }
          // Odczyt Komend Itemu Dla Kazdej Akcji //
          for( action = 0; action < Menu.ON_SELECT + 1; ++action )
          {
            commandsCount = (int) file.readUnsignedByte();
            for( commands = 0; commands < commandsCount; ++commands )
            {
              temp = (int) file.readUnsignedByte();
              // Command layout is [type, arg1..argN] with N = argsCount[type]; e.g. type 3 with
              // two arguments read as shorts 5 and -1 gives {3, 5, -1}.
              int[] arg = new int[argsCount[temp] + 1];
              arg[0] = temp;
              for( int id = 0; id < argsCount[temp]; ++id )
              {
                arg[id + 1] = (int) file.readShort();
              }
              itemBuf.addCommand( action, arg );
            }
          }

          if( item == 0 )
          {
            // Pierwszy Item to komendy strony //
            pageBuf.setPageCommands( itemBuf );
          }
          else
          {
            // Dodanie Itemu do Menu //
            pageBuf.addItem( itemBuf );
          }
        }
      }

      // Both Alloc methods add one again, so a largest dynamic id of 15 gives 17 rows and a
      // largest condition id of 3 gives 5 entries; every id read therefore fits.
      textTableAlloc( cfgTextDynamicTableSize + 1 );
      conditionsTableAlloc( cfgConditionsTableSize + 1 );
    }

    catch( Exception error )
    {
      C.err( N, "blad odczytu pliku: " + name, error );
    }
    finally
    {
      if( null != file )
      {
        try
        {
          file.close();
        }
        catch( Exception e )
        {}
        file = null;
      }
    }
  }

  /**
   * Allocates tableSize + 1 rows; a tableSize of -1 or less leaves the table null.
   */
  public void textTableAlloc( int tableSize )
  {
    if( ++tableSize > 0 )
    {
      this.textTable = new char[tableSize][];  // wiersze tablicy
    }
    else
    {
      this.textTable = null;  // wiersze tablicy NULL
    }
  }

  /**
   * Same sizing rule as textTableAlloc.
   */
  public void conditionsTableAlloc( int tableSize )
  {
    if( ++tableSize > 0 )
    {
      this.conditionsTable = new boolean[tableSize];
    }
    else
    {
      this.conditionsTable = null;
    }
  }


  /**
   * Puts its first argument in slot 0 followed by argsCount zeroed slots, the same layout load
   * builds for commands.
   */
  public static int[] commandCreate( int action, int argsCount )
  {
    int[] tmp = new int[argsCount + 1];
    tmp[0] = action;
    return tmp;
  }

  /**
   * Makes a new TextBox without positioning it, unlike textMenuInit; dynamic picks the table entry
   * over text.getText.
   */
  public void textMenuCreate( int textID, boolean dynamic )
  {
    textBox = new TextBox();
    textBox.init( text );

    if( dynamic == true )
    {
      textBox.setText( getTextFromTable( textID ) );
    }
    else
    {
      textBox.setText( text.getText( textID ) );
    }
  }

  /**
   * Position and size are set only when a current layout box exists; otherwise only init is done.
   */
  public void textMenuInit()
  {
    textBox = new TextBox();

    /* Obsługa Txt */
    textBox.init( text );


    // Ustawianie Położenia i kształtu TextBoxa
    if( getCurrentLayoutBox() != null )
    {
      textBox.setPositionX( getCurrentLayoutBox().getPositionX() + getCurrentLayoutBox().getInnerMarginleft() );
      textBox.setPositionY( getCurrentLayoutBox().getCurrentPositionY() + getCurrentLayoutBox().getInnerMarginTop() );
      textBox.setWidth( getCurrentLayoutBox().getWidth() -
                        getCurrentLayoutBox().getInnerMarginleft() -
                        getCurrentLayoutBox().getInnerMarginRight() - 10 ); // - 10 na scrollbar
      textBox.setHeight( getCurrentLayoutBox().getCurrentHeight() -
                         getCurrentLayoutBox().getInnerMarginTop() -
                         getCurrentLayoutBox().getInnerMarginBottom() );
      textBox.setTextAlignment( getCurrentLayoutBox().getTextAdjust() );
    }
  }

  /**
   * Needs textBox and a current layout box to exist already, as neither is checked. The text is
   * set first so that its height can size the layout box, and only then are position and size read
   * back from that box; reversing this order would use the old height.
   */
  public void textMenuSetText( int textID, boolean dynamic )
  {
    if( dynamic == true )
    {
      textBox.setText( getTextFromTable( textID ) );
    }
    else
    {
      textBox.setText( text.getText( textID ) );
    }

    // Ustawienie Rozmiarów layoutBox'a // rodzaj ==  1
    getCurrentLayoutBox().calculateSize( textBox.getTextHeight(), 1 );

    // Ustawianie Położenia i kształtu TextBoxa
    textBox.setPositionX( getCurrentLayoutBox().getPositionX() + getCurrentLayoutBox().getInnerMarginleft() );
    textBox.setPositionY( getCurrentLayoutBox().getCurrentPositionY() + getCurrentLayoutBox().getInnerMarginTop() );
    textBox.setWidth( getCurrentLayoutBox().getWidth() -
                      getCurrentLayoutBox().getInnerMarginleft() -
                      getCurrentLayoutBox().getInnerMarginRight() - 10 ); // - 10 na scrollbar
    textBox.setHeight( getCurrentLayoutBox().getCurrentHeight() -
                       getCurrentLayoutBox().getInnerMarginTop() -
                       getCurrentLayoutBox().getInnerMarginBottom() );
    textBox.setTextAlignment( getCurrentLayoutBox().getTextAdjust() );

    textBox.setScrollBarVisibility( true );
    textBox.setScrollBarSize( 10, getCurrentLayoutBox().getCurrentHeight() -
                              getCurrentLayoutBox().getInnerMarginTop() -
                              getCurrentLayoutBox().getInnerMarginBottom() );
    textBox.setScrollBarParameters( 2, 1, 1, 0xFFFFFF, 0 );

    textBox.calculateSlideSize();
  }

  public TextBox getTextBox()
  {
    return textBox;
  }

  /**
   * Puts language i's name in dynamic slot i, so the text table needs at least getLanguageCount()
   * rows.
   */
  public void LangNamesToDynamicTable()
  {
    if( text != null )
    {
      for( int i = 0; i < text.getLanguageCount(); ++i )
      {
        this.setTextForTable( text.getLanguageName( i ), i );
      }
    }
  }

  /** Dodanie pola powiązanego z Menu */
  public void addLayoutBox( LayoutBox layoutBox, boolean setGfx, boolean setText )
  {
    // These flags copy the menu's current guiGfx and text into the box; later setGuiGfx or setText
    // calls reach every added box anyway.
    if( setGfx == true )
    {
      layoutBox.setGuiGfx( guiGfx );
    }

    if( setText == true )
    {
      layoutBox.setText( text );
    }

    layoutBoxes.addElement( layoutBox );
  }

  /** Pobranie danego LayoutBoxa po numerze  */
  public LayoutBox getLayoutBox( int LayoutBoxNumber )
  {
    if( LayoutBoxNumber >= 0 && LayoutBoxNumber < layoutBoxes.size() )
    {
      return (LayoutBox) layoutBoxes.elementAt( LayoutBoxNumber );
    }
    else
    {
      return null;
    }
  }

  public LayoutBox getCurrentLayoutBox()
  {
    return layoutBoxCurrent;
  }

  /**
   * An out-of-range number leaves the current box unchanged.
   */
  public void setCurrentLayoutBox( int LayoutBoxNumber )
  {
    if( LayoutBoxNumber >= 0 && LayoutBoxNumber < layoutBoxes.size() )
    {
      layoutBoxCurrent = (LayoutBox) layoutBoxes.elementAt( LayoutBoxNumber );
    }
  }

  public void setCurrentLayoutBox( LayoutBox layoutBoxCurrent )
  {
    this.layoutBoxCurrent = layoutBoxCurrent;
  }
}
