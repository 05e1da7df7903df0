/*
 * Declares a mutable integer x/y position read and written through accessors.
 */
package com.jediterm.core;

public interface TerminalCoordinates {
  int getX();

  int getY();

  void setX(int x);

  void setY(int y);
}
