/*
 * Empty interface for domain management; it declares no methods.
 */
package dravedor.os.core;

public interface DomainManager {

}
