package ru.eltetix.taxa.ui;

/**
 * The button's position, which selects its left, center or right background images.
 */
public enum SelectTimeButtonType {
	
	/** Левая кнопка */
	Left,
	
	/** Центральная кнопка */
	Center,
	
	/** Правая кнопка */
	Right,
	
}
