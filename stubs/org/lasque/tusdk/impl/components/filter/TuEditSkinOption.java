// Stand-in for the TuSdk image SDK's TuEditSkinOption: the settings of one editing step.
package org.lasque.tusdk.impl.components.filter;

import org.lasque.tusdk.impl.components.base.TuImageResultOption;

public class TuEditSkinOption extends TuImageResultOption {
}
