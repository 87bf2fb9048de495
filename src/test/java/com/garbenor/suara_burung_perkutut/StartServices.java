package com.garbenor.suara_burung_perkutut;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;

/**
 * The start: the system's part, as am startservice, on the commands file that the property
 * commands names. Each line is
 * startservice -n COMPONENT -a ACTION [--es|--ez|--ei|--el KEY VALUE]...;
 * an --ei value may name a resource, such as @array/playlist_files. A line push LOCAL_FILE NAME
 * copies a file into the app's files folder, as adb push would. Each local broadcast that the
 * app sends is printed with its extras. Left out of the default test run:
 * mvn test -Dtest=StartServices -Dcommands=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class StartServices {
  @Test
  public void run() throws Exception {
    ServiceHost host = new ServiceHost();
    // The commands property must be set, or the path lookup throws.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      // Marks where this line's broadcasts begin, so only new ones are printed.
      int printed = host.broadcasts.size();
      // Words are split on whitespace, so no value can contain a space.
      String[] words = line.split("\\s+");
      if ("push".equals(words[0])) {
        // The copy throws if the target already exists; a push starts no service.
        Files.copy(Paths.get(words[1]), host.application.getFileStreamPath(words[2]).toPath());
        continue;
      }
      host.start(parse(host, words));
      for (Intent broadcast : host.broadcasts.subList(printed, host.broadcasts.size())) {
        StringBuilder text = new StringBuilder(broadcast.getAction());
        if (broadcast.getExtras() != null) {
          // Sorted keys keep the printed output stable from run to run.
          for (String key : new TreeSet<>(broadcast.getExtras().keySet())) {
            text.append("\n    ").append(key).append('=').append(broadcast.getExtras().get(key));
          }
        }
        System.out.println(text);
      }
    }
  }

  private static Intent parse(ServiceHost host, String[] words) {
    if (!"startservice".equals(words[0])) throw new IllegalArgumentException("not startservice: " + words[0]);
    Intent intent = new Intent();
    // Each ++i consumes an option's argument; a missing argument throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 1; i < words.length; i++) {
      String option = words[i];
      if ("-n".equals(option)) {
        // A component without a "/" unflattens to null, and delivery then fails.
        intent.setComponent(ComponentName.unflattenFromString(words[++i]));
      } else if ("-a".equals(option)) {
        intent.setAction(words[++i]);
      } else if ("--es".equals(option)) {
        intent.putExtra(words[++i], words[++i]);
      } else if ("--ez".equals(option)) {
        intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
      } else if ("--el".equals(option)) {
        intent.putExtra(words[++i], Long.parseLong(words[++i]));
      } else if ("--ei".equals(option)) {
        String key = words[++i];
        String value = words[++i];
        // "@array/playlist_files" is looked up as "array/playlist_files"; a name that is not found
        // yields 0.
        intent.putExtra(key, value.startsWith("@")
            ? host.application.getResources().getIdentifier(value.substring(1), null, host.application.getPackageName())
            : Integer.parseInt(value));
      } else {
        throw new IllegalArgumentException("unknown option: " + option);
      }
    }
    return intent;
  }
}
