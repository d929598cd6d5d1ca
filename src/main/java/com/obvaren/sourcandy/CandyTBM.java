/*
 * Abstract game controller subclass that adds no members of its own.
 */
package com.obvaren.sourcandy;

public abstract class CandyTBM extends GameController {

}
