// Stand-in for the TuSdk image SDK's TuEditCuterOption: the settings of one editing step.
package org.lasque.tusdk.impl.components.edit;

import org.lasque.tusdk.impl.components.base.TuImageResultOption;

public class TuEditCuterOption extends TuImageResultOption {
}
