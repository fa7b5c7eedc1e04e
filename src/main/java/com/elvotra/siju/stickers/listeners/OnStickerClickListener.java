/*
 * Callback that hands the clicked sticker, annotated non-null, to whoever listens on the sticker
 * keyboard.
 */
package com.elvotra.siju.stickers.listeners;

import androidx.annotation.NonNull;

import com.elvotra.siju.stickers.Sticker;

/**
 * Called when a sticker of the sticker keyboard is clicked.
 */
public interface OnStickerClickListener {
    void onStickerClick(@NonNull Sticker sticker);
}
