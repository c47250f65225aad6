// Stand-in for the TuSdk image SDK's TuEditApertureOption: the settings of one editing step.
package org.lasque.tusdk.impl.components.filter;

import org.lasque.tusdk.impl.components.base.TuImageResultOption;

public class TuEditApertureOption extends TuImageResultOption {
}
