/*
 * Stand-in for the prayer-time and Hijri calendar API at api.aladhan.com (served by Outside):
 *   /v1/calendarByAddress?address=&method=&month=&year=  a Gregorian month of the city's prayer
 *       times (by the adhan library) with each day's Gregorian and Hijri date;
 *   /v1/hToGCalendar/<month>/<year>  a Hijri month's days with their Gregorian dates.
 * Hijri dates come from java.time.chrono.HijrahDate (Umm al-Qura), holidays from holidays.txt
 * beside this file. An address it doesn't know, or a bad month, gets status 400 as from the API.
 */
package outside;

import com.batoulapps.adhan.CalculationMethod;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Backend;

class Aladhan {

    /** The API's method numbers that the adhan library computes. */
    private static final Map<String, CalculationMethod> METHODS = Map.of(
            "1", CalculationMethod.KARACHI, "2", CalculationMethod.NORTH_AMERICA,
            "3", CalculationMethod.MUSLIM_WORLD_LEAGUE, "4", CalculationMethod.UMM_AL_QURA,
            "5", CalculationMethod.EGYPTIAN, "9", CalculationMethod.KUWAIT, "10", CalculationMethod.QATAR,
            "11", CalculationMethod.SINGAPORE);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm '('x')'");

    static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Outside.query(exchange);
        try {
            if (path.equals("/v1/calendarByAddress")) {
                calendarByAddress(exchange, query);
            } else if (path.startsWith("/v1/hToGCalendar/")) {
                String[] monthYear = path.substring("/v1/hToGCalendar/".length()).split("/");
                int year = Integer.parseInt(monthYear[1]), month = Integer.parseInt(monthYear[0]);
                List<Object> days = new ArrayList<>();
                for (int day = 1; day <= HijrahDate.of(year, month, 1).lengthOfMonth(); day++) {
                    days.add(date(LocalDate.from(HijrahDate.of(year, month, day))));
                }
                Outside.reply(exchange, 200, Backend.row("code", "200", "status", "OK", "data", days));
            } else {
                error(exchange, 404, "Not Found", "Invalid endpoint or resource.");
            }
        } catch (DateTimeException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            error(exchange, 400, "Bad Request", "Please specify a valid date.");
        }
    }

    private static void calendarByAddress(HttpExchange exchange, Map<String, String> query) throws IOException {
        // An address that Cities.find does not resolve gets 400 here, while the real API geocodes
        // any address it can place.
        Cities.City city = Cities.find(query.get("address"));
        CalculationMethod method = METHODS.get(query.getOrDefault("method", "3"));
        if (city == null) {
            error(exchange, 400, "Bad Request", "Unable to geocode address.");
            return;
        }
        // A method number missing from METHODS gets 400 here, though the real API also computes
        // others, such as 7, 8 and 12 to 15.
        if (method == null) {
            error(exchange, 400, "Bad Request", "Please specify a valid method.");
            return;
        }
        LocalDate first = LocalDate.of(Integer.parseInt(query.get("year")), Integer.parseInt(query.get("month")), 1);
        List<Object> days = new ArrayList<>();
        for (LocalDate day = first; day.getMonth() == first.getMonth(); day = day.plusDays(1)) {
            days.add(Backend.row("timings", Cities.times(city, day, method.getParameters(), TIME),
                    "date", date(day),
                    "meta", Backend.row("latitude", city.latitude, "longitude", city.longitude,
                            "timezone", city.zone.getId(), "method", Backend.row("id", query.get("method")))));
        }
        Outside.reply(exchange, 200, Backend.row("code", "200", "status", "OK", "data", days));
    }

    /** One day as the API gives it: its Gregorian and its Hijri date, with the Hijri holidays. */
    private static Map<String, Object> date(LocalDate day) throws IOException {
        HijrahDate hijri = HijrahDate.from(day);
        int hijriMonth = hijri.get(ChronoField.MONTH_OF_YEAR);
        return Backend.row("readable", DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH).format(day),
                "gregorian", Backend.row("date", DATE.format(day), "day", String.format("%02d", day.getDayOfMonth()),
                        "weekday", Backend.row("en", day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH)),
                        "month", Backend.row("number", day.getMonthValue(),
                                "en", day.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH)),
                        "year", day.getYear()),
                "hijri", Backend.row("date", DATE.format(hijri), "day", String.format("%02d", hijri.get(ChronoField.DAY_OF_MONTH)),
                        "month", Backend.row("number", hijriMonth,
                                "en", DateTimeFormatter.ofPattern("MMMM", Locale.ENGLISH).format(hijri)),
                        "year", hijri.get(ChronoField.YEAR),
                        "holidays", holidays(hijriMonth, hijri.get(ChronoField.DAY_OF_MONTH))));
    }

    private static List<Object> holidays(int month, int day) throws IOException {
        List<Object> names = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/outside/holidays.txt"), StandardCharsets.UTF_8)) {
            String[] field = line.trim().split("\\s+", 3);
            if (!line.startsWith("#") && field.length == 3
                    && Integer.parseInt(field[0]) == month && Integer.parseInt(field[1]) == day) {
                names.add(field[2]);
            }
        }
        return names;
    }

    private static void error(HttpExchange exchange, int code, String status, String data) throws IOException {
        Outside.reply(exchange, code, Backend.row("code", String.valueOf(code), "status", status, "data", data));
    }
}
