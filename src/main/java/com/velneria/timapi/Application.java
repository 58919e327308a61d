package com.velneria.timapi;

/** One application (AID) of a brand. */
public class Application {
}
