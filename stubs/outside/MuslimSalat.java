/*
 * Stand-in for the prayer-time service at muslimsalat.com (served by Outside over https):
 * /<city>.json?key=&method=  today's prayer times in the city, computed by the adhan library
 * with the service's method numbers (2: Karachi, Shafi Asr; 3: Karachi, Hanafi Asr; ...). A
 * city it doesn't know gets status_code 0 and no items, as from the service.
 */
package outside;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Madhab;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Backend;

class MuslimSalat {

    /** The service's method numbers: the adhan library's method, and whether Asr is Hanafi. */
    private static final Map<String, CalculationMethod> METHODS = Map.of(
            "1", CalculationMethod.EGYPTIAN, "2", CalculationMethod.KARACHI, "3", CalculationMethod.KARACHI,
            "4", CalculationMethod.NORTH_AMERICA, "5", CalculationMethod.MUSLIM_WORLD_LEAGUE,
            "6", CalculationMethod.UMM_AL_QURA);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);

    static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = path.endsWith(".json") ? path.substring(1, path.length() - ".json".length()) : "";
        String method = Outside.query(exchange).getOrDefault("method", "5");
        Cities.City city = Cities.find(query);
        if (city == null || !METHODS.containsKey(method)) {
            Outside.reply(exchange, 200, Backend.row("query", query, "status_valid", "0", "status_code", "0",
                    "status_description", "Failed."));
            return;
        }
        CalculationParameters parameters = METHODS.get(method).getParameters();
        parameters.madhab = method.equals("3") ? Madhab.HANAFI : Madhab.SHAFI;
        LocalDate today = LocalDate.now(city.zone);
        Map<String, Object> item = Backend.row("date_for", today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth());
        String[] keys = {"fajr", "shurooq", "dhuhr", "asr", "maghrib", "isha"};
        int i = 0;
        for (String time : Cities.times(city, today, parameters, TIME).values()) {
            item.put(keys[i++], time.toLowerCase(Locale.ROOT));
        }
        List<Object> items = new ArrayList<>();
        items.add(item);
        Outside.reply(exchange, 200, Backend.row("query", query, "method", method, "city", city.name,
                "items", items, "status_valid", "1", "status_code", "1", "status_description", "Success."));
    }
}
