package com.velneria.timapi;

/** One currency a brand accepts. */
public class CurrencyItem {
}
