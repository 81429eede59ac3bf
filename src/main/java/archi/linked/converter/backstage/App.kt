/*
 * Declares the picocli root command, which hands off to the convert and validate subcommands and
 * adds the standard help and version options.
 */
package archi.linked.converter.backstage

import archi.linked.converter.core.cli.ManifestVersionProvider
import picocli.CommandLine

@CommandLine.Command(
    name = "backstage2linkedarchi",
    subcommands = [ConvertCommand::class, ValidateCommand::class],
    versionProvider = ManifestVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Converts Backstage catalog YAML to Linked.Archi RDF (Backstage ontology)."]
)
/**
 * The class has no body because picocli builds the command from its annotation.
 */
class App
