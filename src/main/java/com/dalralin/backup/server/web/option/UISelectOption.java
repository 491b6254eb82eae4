/*
 * Extends the input contract for parameters offered as a fixed list, adding getSelectBox to build
 * that list.
 */
package com.dalralin.backup.server.web.option;

import com.dalralin.util.web.util.SelectBox;

public interface UISelectOption extends UIInputOption {

  public SelectBox getSelectBox();
}
