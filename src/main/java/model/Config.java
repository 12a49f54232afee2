/*
 * Configuration given to a WeakStateRunner.
 */
package model;

public class Config {
}
