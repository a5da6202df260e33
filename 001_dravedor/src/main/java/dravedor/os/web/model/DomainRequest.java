/*
 * Empty request model class with no fields or methods.
 */
package dravedor.os.web.model;

public class DomainRequest {
}
