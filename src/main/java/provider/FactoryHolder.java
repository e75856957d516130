/*
 * Holds the single shared InstanceFactory, created when this class is initialized.
 */
package provider;

public abstract class FactoryHolder {
   public static final InstanceFactory instance = new InstanceFactory();
}
