/*
 * Rebuilds a Conversion.Result from earlier output files and exports it. args[0] is the SID
 * source, args[1] the output directory and args[2] the target path, where a .cpr suffix selects
 * the cartridge flag.
 */
package ixvetec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Re-exports a previously converted song from its generated output files. */
public final class ExportTest {
    public static void main(String[] args) throws Exception {
        Conversion.Result result = new Conversion.Result();
        result.sid = Conversion.inspect(Paths.get(args[0]));
        Path directory = Paths.get(args[1]);
        result.frames = Files.readAllBytes(directory.resolve("music_ay.raw"));
        result.packed = Files.readAllBytes(directory.resolve("music.pak"));
        int bank = 0, pointer = 0;
        for (String line : Files.readAllLines(directory.resolve("music_generated.asm"))) {
            // Each setting is the last space-separated token. The bank and pointer values drop
            // their first character and are read as hex.
            String value = line.substring(line.lastIndexOf(' ') + 1);
            if (line.startsWith("INTRO_FRAMES")) result.loop = Integer.parseInt(value);
            if (line.startsWith("LOOP_BANK")) bank = Integer.parseInt(value.substring(1), 16);
            if (line.startsWith("LOOP_POINTER")) pointer = Integer.parseInt(value.substring(1), 16);
        }
        // For example, bank 131 with pointer 49408 is read as rom, giving (131-130)*16384 + 256 =
        // 16640 intro bytes.
        boolean rom = pointer >= 49152;
        result.introBytes = (bank - (rom ? 130 : 196)) * 16384 + pointer - (rom ? 49152 : 16384);
        // The profile is guessed from the directory name unless a README.txt "Profile: " line
        // overrides it.
        result.profile = directory.toString().contains("Metal") ? "Metal" : "Original";
        if (Files.exists(directory.resolve("README.txt"))) {
            for (String line : Files.readAllLines(directory.resolve("README.txt")))
                if (line.startsWith("Profile: ")) result.profile = line.substring(9);
        }
        Exporter.export(result, Paths.get(args[2]), args[2].toLowerCase().endsWith(".cpr"), null, System.out::println);
        System.exit(0);
    }
}
