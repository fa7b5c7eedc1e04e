package com.elvotra.siju.stickers.emoji.model;

/**
 * One emoji of the emoji keyboard.
 */
public class Emoji {
}
