package ralroto.security;

import java.util.HashMap;
import java.util.Map;

/**
 * String properties. Subclasses compute more values by overriding
 * {@link #getProperty(String, Object) getProperty}, which every other getter goes through.
 */
public class Properties extends HashMap {

    public Properties() {
    }

    public Properties( Map properties ) {
        super( properties );
    }

    /**
     * Only the given keys that have a value. The values of a Properties are read with getProperty,
     * so computed ones are copied too; one that fails to compute is left out.
     */
    public static Properties getFilteredProperties( Map properties, String[] keys ) {
        Properties ret = new Properties();
        for( int ki = 0; ki < keys.length; ki++ ) {
            Object value = properties.get( keys[ki] );
            if( value == null && properties instanceof Properties ) {
                try {
                    value = ((Properties)properties).getProperty( keys[ki] );
                } catch( SecurityProviderException spe ) {
                }
            }
            if( value != null ) {
                ret.put( keys[ki], value );
            }
        }
        return ret;
    }

    public Object getProperty( String name ) throws SecurityProviderException {
        return getProperty( name, null );
    }

    public Object getProperty( String name, Object def ) throws SecurityProviderException {
        Object ret = get( name );
        return ret == null ? def : ret;
    }

    /**
     * "0x" followed by hex digits, or decimal.
     */
    public long getPropertyAsLong( String name, long def ) throws SecurityProviderException {
        Object ret = getProperty( name, null );
        if( ret == null ) {
            return def;
        }
        String p = ret.toString().trim();
        try {
            if( p.startsWith( "0x" )) {
                return Long.parseLong( p.substring( 2 ), 16 );
            }
            return Long.parseLong( p );
        } catch( NumberFormatException nfe ) {
            throw new SecurityProviderException( 0, "Failed to parse property: " + name, nfe );
        }
    }

    /**
     * "true", "yes" (in any case) and "1" are true; any other value is false.
     */
    public boolean getPropertyAsBoolean( String name, boolean def ) throws SecurityProviderException {
        Object ret = getProperty( name, null );
        if( ret == null ) {
            return def;
        }
        String value = ret.toString().trim();
        return "true".equalsIgnoreCase( value ) || "1".equals( value ) || "yes".equalsIgnoreCase( value );
    }
}
