package uk.ac.calvidor.cs.img.cohse.locate;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Factory for the type of {@link ReferenceLocator} implied by the
 * information contained in a {@link ReferenceLocationManager}
 */
class ReferenceLocatorFactory {

    //Name of file defining reference-locators
    private static final String LOCATOR_DEFINITIONS_FILE = "reference-locators";

    //Reference-locator id divider (symbol divides a string of ids)
    private static final String LOCATOR_IDS_DIVIDER = "\\+";

    //Available reference-locator ids
    private List<String> locatorIds = new ArrayList<String>();

    //Map of reference-locator ids to locator class names
    private Map<String, String> locatorClassNames
            = new HashMap<String, String>();


    /**
     * Each key in the definitions bundle is a locator id and its value is the fully qualified
     * class name. If the bundle is missing, the factory has no ids and every id string is invalid.
     */
    ReferenceLocatorFactory() {
        ResourceBundle locators = readLocatorsFile();
        if (locators != null) {
            Enumeration<String> i = locators.getKeys();
            while (i.hasMoreElements()) {
                String id = i.nextElement();
                locatorIds.add(id);
                locatorClassNames.put(id, locators.getString(id));
            }
        }
    }


    /**
     * Returns a list of the reference-locator ids that have been
     * defined for this factory
     */
    List<String> getAvailableLocatorIds() {
        // Returns the field itself rather than a copy, so changes made by a caller alter the ids
        // this factory reports.
        return locatorIds;
    }

    /**
     * Indicates whether a given set of reference-locator ids resolves
     * to a set of valid reference-locators. An id string may contain
     * one or more reference-locator ids, separated by the symbol
     * {@link LOCATOR_IDS_DIVIDER}.
     *
     * @param idsString a single reference-locator id, or a set of
     * ids separated by the symbol {@link LOCATOR_IDS_DIVIDER} (e.g.
     * `ABNER+OSCAR`). For a set of one or more ids to be valid, all
     * ids contained in the string must have been defined by this
     * factory.
     */
    boolean isValidLocatorIdsString(String idsString) {
        try {
            // Only resolves and loads the classes, without creating instances. A class lacking a
            // no-argument constructor still counts as valid here and fails later in create.
            getLocatorClasses(idsString);
            return true;
        }
        catch (ReferenceLocationException e) {
            return false;
        }
    }

    /**
     * Creates a reference-locator according to the specification
     * contained in a manager
     *
     * @param manager the manager on whose behalf the reference-locator
     * object is to be used, and which specifies the identifier of the
     * required reference-locator or set of reference-locators
     *
     * @return a ReferenceLocator object, or a CompoundReferenceLocator
     * object if more than one reference-locator was specified
     */
    ReferenceLocator create(ReferenceLocationManager manager)
            throws ReferenceLocationException {
        List<ReferenceLocator> locators = createAll(manager);
        // A single id yields the locator itself, never a compound wrapping one locator.
        return (locators.size() == 1
                ? locators.get(0) : new CompoundReferenceLocator(locators)
        );
    }


    //Reads reference-locator identifiers and class names from the
    //reference-locators definitions file. Returns null if file
    //is not found.
    private ResourceBundle readLocatorsFile() throws MissingResourceException {
        try {
            // Looks up the base name on the classpath, for example a reference-locators.properties
            // file.
            return ResourceBundle.getBundle(LOCATOR_DEFINITIONS_FILE);
        }
        catch (MissingResourceException e) {
            System.err.println("Cannot read reference-locator "
                    + "definitions file"
            );
            // Returning null rather than rethrowing lets the factory still be built, with no ids.
            return null;
        }
    }

    //Creates the reference-locators specified by a manager
    private List<ReferenceLocator> createAll(ReferenceLocationManager manager)
            throws ReferenceLocationException {
        //Get the classes for the reference-locators that have been
        //specified
        String idsString = manager.getReferenceLocatorId();
        // Every id is resolved to a class before any instance is created, so an unknown id fails
        // before any locator is initialised.
        List<Class<ReferenceLocator>> classes = getLocatorClasses(idsString);

        List<ReferenceLocator> locators = new ArrayList<ReferenceLocator>();

        for (int i = 0; i < classes.size(); i++) {
            ReferenceLocator locator = create(classes.get(i));
            // Each locator is initialised with the same manager. If a later one fails, the earlier
            // ones are discarded with the partial list.
            locator.initialise(manager);
            locators.add(locator);
        }

        return locators;
    }

    //Creates a reference-locator according to the specified class
    private ReferenceLocator create(Class<ReferenceLocator> locatorClass)
            throws ReferenceLocationException {
        try {
            return locatorClass.getConstructor().newInstance();
        }
        catch (NoSuchMethodException e) {
            throw new ReferenceLocationException("Reference-locator "
                    + "class does not posses constructor that takes "
                    + "zero parameters: "
                    + locatorClass.getName()
            );
        }
        catch (Exception e) {
            // Covers reflective failures such as an abstract class, an inaccessible constructor or
            // an exception thrown by the constructor. Only the message is kept.
            throw new ReferenceLocationException(e.getMessage());
        }
    }

    //Returns classes for reference-locator ids
    private List<Class<ReferenceLocator>> getLocatorClasses(String idsString)
            throws ReferenceLocationException {
        // The divider is a regular expression, so "ABNER+OSCAR" gives ["ABNER", "OSCAR"]. Split
        // drops trailing empty parts, so "ABNER+" gives ["ABNER"]. A repeated id, as in
        // "ABNER+ABNER", creates two separate locators.
        String[] ids = idsString.split(LOCATOR_IDS_DIVIDER);
        List<Class<ReferenceLocator>> classes
                = new ArrayList<Class<ReferenceLocator>>();
        for (int i = 0; i < ids.length; i++) {
            classes.add(getLocatorClass(getLocatorClassName(ids[i])));
        }
        return classes;
    }

    //Returns class name for reference-locator id
    private String getLocatorClassName(String id)
            throws ReferenceLocationException {
        // Lookup is exact and case-sensitive. Spaces are kept, so "ABNER + OSCAR" yields ids
        // "ABNER " and " OSCAR", which are not found.
        String name = locatorClassNames.get(id);
        if (name == null) {
            throw new ReferenceLocationException("Reference-locator "
                    + "\"" + id + "\""
                    + " not defined in reference-locator definitions file"
            );
        }
        return name;
    }

    //Returns reference-locator class according to given name
    private Class<ReferenceLocator> getLocatorClass(String name)
            throws ReferenceLocationException {
        try {
            // The name must be fully qualified. The class is loaded and statically initialised
            // here, and must extend ReferenceLocator.
            return (Class<ReferenceLocator>) Class.forName(name).asSubclass(ReferenceLocator.class);
        }
        catch (ClassNotFoundException e) {
            throw new ReferenceLocationException("Reference-locator "
                    + "class not found: " + name
            );
        }
        catch (ClassCastException e) {
            throw new ReferenceLocationException("Specified class "
                    + "not of type reference-locator: " + name
            );
        }
    }

}
