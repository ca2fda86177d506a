/*
 * Links a sprite and an index to a next node, forming a singly linked chain.
 */
package com.game.core;

public class SpriteNode {

    int index;
    AnimatedSprite sprite;
    SpriteNode next;
}
