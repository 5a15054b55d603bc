package hoststub;

import android.location.Address;
import android.location.Geocoder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's reverse-geocoding service, which Robolectric doesn't have: a
 * Robolectric shadow of Geocoder that answers with the nearest place in stubs/data/places.txt.
 */
@Implements(Geocoder.class)
public class StandInGeocoder {

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	/**
	 * Unlike Geocoder, out-of-range coordinates are not rejected, and at most one address comes
	 * back.
	 */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		Address nearest = null;
		double best = Double.MAX_VALUE;
		try (BufferedReader in = new BufferedReader(new FileReader("stubs/data/places.txt"))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("#") || line.trim().isEmpty()) {
					continue;
				}
				String[] f = line.split("\\|");
				double lat = Double.parseDouble(f[0]), lon = Double.parseDouble(f[1]);
				double d = (lat - latitude) * (lat - latitude) + (lon - longitude) * (lon - longitude);
				if (d < best) {
					best = d;
					nearest = new Address(Locale.US);
					nearest.setLatitude(lat);
					nearest.setLongitude(lon);
					nearest.setCountryName(f[2]);
					nearest.setAdminArea(f[3]);
					nearest.setPostalCode(f[4]);
				}
			}
		}
		List<Address> found = new ArrayList<Address>();
		if (nearest != null && maxResults > 0) {
			found.add(nearest);
		}
		return found;
	}
}
