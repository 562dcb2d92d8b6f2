/*
 * Stand-in data for the prayer-time services (Aladhan, MuslimSalat): the cities they know, from
 * cities.txt beside this file, and each city's prayer times for a day, computed by the adhan
 * library from its coordinates and shown in its own time zone.
 */
package outside;

import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

class Cities {

    static class City {
        String name;
        double latitude;
        double longitude;
        ZoneId zone;
    }

    private static Map<String, City> cities;

    /** The city of that name (any case), or null for one the services don't know. */
    static synchronized City find(String name) throws IOException {
        if (cities == null) {
            cities = new LinkedHashMap<>();
            for (String line : Files.readAllLines(Paths.get("stubs/outside/cities.txt"), StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] field = line.trim().split("\\s+");
                int n = field.length;
                City city = new City();
                city.name = String.join(" ", Arrays.copyOf(field, n - 3));
                city.latitude = Double.parseDouble(field[n - 3]);
                city.longitude = Double.parseDouble(field[n - 2]);
                city.zone = ZoneId.of(field[n - 1]);
                cities.put(city.name.toLowerCase(Locale.ROOT), city);
            }
        }
        return name == null ? null : cities.get(name.trim().toLowerCase(Locale.ROOT));
    }

    /** The day's prayer times in the city: Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha, in that order. */
    static Map<String, String> times(City city, LocalDate day, CalculationParameters parameters, DateTimeFormatter format) {
        PrayerTimes times = new PrayerTimes(new Coordinates(city.latitude, city.longitude),
                new DateComponents(day.getYear(), day.getMonthValue(), day.getDayOfMonth()), parameters);
        Map<String, String> row = new LinkedHashMap<>();
        Date[] all = {times.fajr, times.sunrise, times.dhuhr, times.asr, times.maghrib, times.isha};
        String[] names = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
        for (int i = 0; i < all.length; i++) {
            row.put(names[i], format.withZone(city.zone).format(all[i].toInstant()));
        }
        return row;
    }
}
