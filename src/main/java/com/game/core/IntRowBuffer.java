/*
 * Holds fixed-capacity parallel storage: an array of int rows plus x, y, width and height arrays
 * of the same capacity, with head, tail and count indices.
 */
package com.game.core;

public class IntRowBuffer {
   int tail;
   int head;
   int count = 0;
   int[][] rows;
   int capacity;
   int[] xValues;
   int[] yValues;
   int[] widths;
   int[] heights;

   public IntRowBuffer(int capacity) {
      this.rows = new int[capacity][];
      this.capacity = capacity;
      this.xValues = new int[capacity];
      this.yValues = new int[capacity];
      this.widths = new int[capacity];
      this.heights = new int[capacity];
   }

   public void clear() {
      this.tail = 0;
      this.head = 0;

      // Only the row references are dropped; the coordinate and size arrays keep their old values.
      for(int index = 0; index < this.capacity; ++index) {
         this.rows[index] = null;
      }

      this.count = 0;
   }
}
