/*
 * Runs the navigator end to end through Example.navigate on C and C++ files of the example
 * workspace. Each test checks the URL that is opened, or null when nothing is opened, for a
 * 1-based LINE:COL position. The cases cover names from outside headers, names declared in the
 * workspace, macros, locals, unresolved names, and C++ qualification and escaping.
 */
package org.elvotro.cdt.lsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.TextSelection;
import org.elvotro.cdt.lsb.example.Example;
import org.elvotro.cdt.lsb.stubs.Host;
import org.elvotro.cdt.lsb.stubs.Workbench;
import org.junit.Test;

public class LsbNavigatorTest {
  static final String BROWSE = "http://dev.elvotro.org/navigator/browse/";
  /**
   * Used when a name is unresolved or only partly resolved; the kind of name follows search=.
   */
  static final String SEARCH = "http://dev.elvotro.org/navigator/commons/search.php?cmd=search&search=";
  static final String HELLO = "src/example/workspace/demo/hello.c";
  static final String SHAPES = "src/example/workspace/demo/shapes.cpp";

  static String open(String file, String lineCol) throws Exception {
    return Example.navigate(new File(file), lineCol, 0);
  }

  @Test
  public void functionFromAnOutsideHeaderOpensItsPage() throws Exception {
    assertEquals(BROWSE + "int_single.php?cmd=list-by-name&Iname=demo_open&Hname=lsbdemo.h&eclipse", open(HELLO, "10:15"));
  }

  @Test
  public void eachWindowUsesItsOwnEditorAndBrowser() throws Exception {
    Host.start();
    Workbench first = new Workbench(new File(HELLO));
    // getLineOffset(9) + 14 is position 10:15 in navigate's 1-based terms, the same demo_open
    // position as the first test.
    first.selection = new TextSelection(first.document, first.document.getLineOffset(9) + 14, 0);
    LsbNavigator navigator = new LsbNavigator();
    navigator.init(first.window);
    // A second navigator is initialised on another window after the first. The first navigator
    // must still use its own window's selection and browser.
    new LsbNavigator().init(new Workbench(new File(SHAPES)).window);
    // run is called directly, without selectionChanged.
    navigator.run(new Action("LSB Navigator") {
    });
    assertEquals(BROWSE + "int_single.php?cmd=list-by-name&Iname=demo_open&Hname=lsbdemo.h&eclipse", first.openedURL);
  }

  @Test
  public void buttonIsEnabledOnlyForCFiles() throws Exception {
    // The text file opens nothing, and the property shows the button was disabled.
    assertNull(open("src/example/workspace/demo/notes.txt", "1:1"));
    assertEquals("false", System.getProperty("isCEditorSelected"));
    open(HELLO, "7:3");
    assertEquals("true", System.getProperty("isCEditorSelected"));
  }

  @Test
  public void headerComesFromOutsideTheWorkspaceOnly() throws Exception {
    // deepest include path first: sys/lsbtypes.h is found under .../include/sys
    assertEquals(BROWSE + "type_single.php?cmd=list-by-name&Tname=lsb_off_t&Hname=lsbtypes.h&eclipse", open(HELLO, "8:3"));
    // declared in the workspace: found in the index (a function) or in the AST (a typedef)
    assertNull(open(HELLO, "9:20"));
    assertNull(open(HELLO, "9:3"));
    // the include's own name goes out once, as Hname
    assertEquals(BROWSE + "header.php?cmd=display-by-name&Hname=sys/lsbtypes.h&eclipse", open(HELLO, "2:12"));
  }

  @Test
  public void macroGoesOutWithItsParameterList() throws Exception {
    assertEquals(BROWSE + "constant.php?cmd=list-by-name&Cname=MAX(a,b)&Hname=lsbdemo.h&eclipse", open(HELLO, "8:22"));
  }

  @Test
  public void localAndUnresolvedNames() throws Exception {
    assertNull(open(HELLO, "5:15"));  // parameter
    assertNull(open(HELLO, "10:8"));  // field
    assertNull(open(HELLO, "4:1"));   // whitespace
    // An undeclared name has no header, so it goes to the overall search with only its bare name.
    assertEquals(SEARCH + "overall&FindName=undeclared&eclipse", open(HELLO, "11:10"));
  }

  @Test
  public void cppNamesAreQualifiedButExternCNamesStayPlain() throws Exception {
    assertEquals(BROWSE + "class_single.php?cmd=list-by-name&Cname=ns::Widget&Hname=widget.hpp&eclipse", open(SHAPES, "5:16"));
    assertEquals(BROWSE + "int_single.php?cmd=list-by-name&Iname=ns::count(char%20const*)&Hname=widget.hpp&eclipse",
        open(SHAPES, "10:14"));
    assertEquals(BROWSE + "int_single.php?cmd=list-by-name&Iname=demo_close&Hname=widget.hpp&eclipse", open(SHAPES, "9:3"));
    // '+', '&' and spaces are escaped
    assertEquals(BROWSE + "int_single.php?cmd=list-by-name&Iname=ns::Widget::operator%2B(ns::Widget%20const%26)%20const"
        + "&Hname=widget.hpp&eclipse", open(SHAPES, "7:21"));
  }

  @Test
  public void partlyResolvedCppNamesGoToSearch() throws Exception {
    // The name is sent up to where resolution stopped, as in ns::take( and ns::Box<, with the kind
    // of name as the search category.
    assertEquals(SEARCH + "int&FindName=ns::take(&Hname=widget.hpp&eclipse", open(SHAPES, "8:14"));
    assertEquals(SEARCH + "class&FindName=ns::Box<&Hname=widget.hpp&eclipse", open(SHAPES, "3:35"));
  }
}
