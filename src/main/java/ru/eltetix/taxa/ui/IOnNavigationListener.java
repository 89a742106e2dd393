/*
 * Receives the command of whichever ScreenNavigation button was pressed.
 */
package ru.eltetix.taxa.ui;

public interface IOnNavigationListener {
	public abstract void onNavigation(NavigationType navigationType);
}
