/*
 * An empty class with no fields or methods.
 */
package dravedor.web.service;

public class EsmAuthenticationManager {
}
