/*
 * Unchecked exception that carries no message or state of its own.
 */
package com.bellenor.liban.base;

public class Exceptions$NotImplementedException extends RuntimeException{
}
