// Stand-in for the TuSdk image SDK's TuEditStickerOption: the settings of one editing step.
package org.lasque.tusdk.impl.components.sticker;

import org.lasque.tusdk.impl.components.base.TuImageResultOption;

public class TuEditStickerOption extends TuImageResultOption {
}
