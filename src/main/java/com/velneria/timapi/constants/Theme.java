package com.velneria.timapi.constants;

/** The display themes of terminal dialogs. */
public enum Theme {

}
