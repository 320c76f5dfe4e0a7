package com.calveria.ecl.pluglet.service.auto;

import org.osgi.framework.Bundle;

/**
 * Par une convention
 * (une interface) toute classe implementant une, plusieurs ou une
 * hierarchie d'interfaces pourra etre considere comme un service.
 */

public interface AutomaticServiceRegistration {

    /**
     * Interface fields are compile-time constants, so this value is copied into every class that
     * reads it. Changing it means recompiling those classes too.
     */
    final public static String AUTOMATIC_REGISTERING_SERVICES = "Automatic-Registering-Services";

    /**
     * 
     * Ajoute une interface a la liste des interfaces pour lesquelles les
     * registerService automatique a lieu si n'est pas deja presente.
     * 
     * @param service
     *            une interface
     */
    public void addAutomaticService(Class<?> service);

    /**
     * 
     * Supprime une interface de la liste des interfaces pour lesquelles les
     * registerService automatique a lieu.
     * 
     * @param service
     *            une interface
     */
    public void removeAutomaticService(Class<?> service);

    /**
     * 
     * @param bundle
     *            Init automatique de services. Initialiser permet de proceder
     *            au registerService de services de la bundle si elle a ete
     *            initialisee apres la bundle d'auto enregistrement de services.
     * 
     */
    public void forceRegisterServices(Bundle bundle);

}
