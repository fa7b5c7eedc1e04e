/*
 * Process-wide holder of the EmojiProvider the emoji keyboard uses. The static install replaces
 * the provider, while the instance install and getProvider fall back to DefaultEmojiProvider when
 * none was set, so getProvider never returns null. Every access locks on the one INSTANCE, which
 * the static and instance methods share.
 */
package com.elvotra.siju.stickers.emoji;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvotra.siju.stickers.emoji.model.EmojiProvider;

/**
 * Holds the emoji set the emoji keyboard uses. The application installs one at start; a popup
 * makes sure one is installed before it is built.
 */
public final class EmojiInstaller {

    private static final EmojiInstaller INSTANCE = new EmojiInstaller();

    @Nullable
    private EmojiProvider provider;

    private EmojiInstaller() {
    }

    public static EmojiInstaller getInstance() {
        return INSTANCE;
    }

    /**
     * Installs the emoji set, replacing any installed before.
     */
    public static void install(@NonNull EmojiProvider provider) {
        // Checks @NonNull at run time, because the annotation alone does not stop a null argument.
        if (provider == null) {
            throw new IllegalArgumentException("The emoji provider can't be null");
        }
        synchronized (INSTANCE) {
            INSTANCE.provider = provider;
        }
    }

    /**
     * Installs the default emoji set when none has been installed yet.
     */
    public void install() {
        synchronized (this) {
            if (provider == null) {
                provider = new DefaultEmojiProvider();
            }
        }
    }

    /**
     * The installed emoji set, the default one when none has been installed.
     */
    @NonNull
    public EmojiProvider getProvider() {
        install();
        synchronized (this) {
            return provider;
        }
    }
}
