// Stand-in for the MaterialChipsInput library (pchmn): letter-tile helper; the app only constructs it.
package com.pchmn.materialchips.util;

import android.content.Context;

public class LetterTileProvider {

    /**
     * Empty body, and none of the library provider's letter-tile methods exist here.
     */
    public LetterTileProvider(Context context) {
    }
}
