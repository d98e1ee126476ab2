package com.solnodor.chengxinchat.apputils;

import android.content.Context;

import com.solnodor.chengxinchat.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class AndroidUtils {

    /**
     * Area names from res/raw/area.txt, one line per city: province, city, then its counties,
     * separated by spaces. ("", "") gives the provinces, (province, "") its cities and
     * (province, city) that city's counties, each in file order.
     */
    public static String[] getAreaData(Context context, String province, String city) {
        Set<String> names = new LinkedHashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.area), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split(" +");
                if (province.equals("")) {
                    names.add(parts[0]);
                } else if (parts[0].equals(province) && city.equals("")) {
                    names.add(parts[1]);
                } else if (parts[0].equals(province) && parts[1].equals(city)) {
                    names.addAll(Arrays.asList(parts).subList(2, parts.length));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return names.toArray(new String[0]);
    }
}
