package ru.eltetix.taxa.ui;

/**
 * Перечисление комманд навигации между экранами
 */
public enum NavigationType {
	/**Неизвестный код*/
	Undefined,
	/**Возврат*/
	Backward,
	/**Средняя кнопка*/
	Middle,
	/**Вторая средняя кнопка*/
	Middle2,
	/**Продолжить*/
	Forward
}
