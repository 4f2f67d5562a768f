/*
 * Walks one program through the library in order. It builds a two-node Rain → WetGrass network,
 * filling one table directly and the other from an expression. It then reuses that network for
 * table arithmetic, exact and approximate queries, genetic optimization, parameter sensitivity,
 * d-separation, log-likelihood analysis, save and load, reading and learning from data tables,
 * sampling and a query function. Separate small networks show a decision with a utility node,
 * backdoor adjustment against plain observation, and Chow-Liu and search structure learning on
 * generated chain data. One evidence object, set to WetGrass = Wet, is copied into the query
 * engines and later handed to the data reader and the sampler, which fill it with each case.
 */
import com.selreto.CLGaussian;
import com.selreto.ExpressionReturnType;
import com.selreto.FunctionVariableExpression;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.RandomDefault;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TableExpression;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.analysis.DSeparation;
import com.selreto.analysis.DSeparationOptions;
import com.selreto.analysis.LogLikelihoodAnalysis;
import com.selreto.analysis.LogLikelihoodAnalysisOptions;
import com.selreto.analysis.ParameterReference;
import com.selreto.analysis.SensitivityFunctionOneWay;
import com.selreto.analysis.SensitivityToParameters;
import com.selreto.causal.AdjustmentSetNode;
import com.selreto.causal.BackdoorCriterion;
import com.selreto.causal.BackdoorCriterionOptions;
import com.selreto.causal.BackdoorCriterionOutput;
import com.selreto.causal.BackdoorInference;
import com.selreto.causal.BackdoorQueryOptions;
import com.selreto.causal.BackdoorQueryOutput;
import com.selreto.causal.CausalNode;
import com.selreto.causal.EffectsAnalysis;
import com.selreto.causal.EffectsAnalysisOptions;
import com.selreto.causal.EffectsAnalysisOutputItem;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.ReaderOptions;
import com.selreto.data.VariableReference;
import com.selreto.data.sampling.DataSampler;
import com.selreto.data.sampling.DataSamplingOptions;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.Inference;
import com.selreto.inference.InterventionType;
import com.selreto.inference.LikelihoodSamplingInference;
import com.selreto.inference.LikelihoodSamplingQueryOptions;
import com.selreto.inference.LikelihoodSamplingQueryOutput;
import com.selreto.inference.LoopyBeliefInference;
import com.selreto.inference.LoopyBeliefQueryOptions;
import com.selreto.inference.LoopyBeliefQueryOutput;
import com.selreto.inference.QueryFunctionOutput;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.inference.TreeQuery;
import com.selreto.inference.TreeQueryOptions;
import com.selreto.inference.VariableEliminationInferenceFactory;
import com.selreto.learning.parameters.ParameterLearning;
import com.selreto.learning.parameters.ParameterLearningOptions;
import com.selreto.learning.parameters.ParameterLearningOutput;
import com.selreto.learning.structure.ChowLiuStructuralLearning;
import com.selreto.learning.structure.ChowLiuStructuralLearningOptions;
import com.selreto.learning.structure.LinkOutput;
import com.selreto.learning.structure.SearchStructuralLearning;
import com.selreto.learning.structure.SearchStructuralLearningOptions;
import com.selreto.learning.structure.StructuralLearningOutput;
import com.selreto.optimization.DesignVariable;
import com.selreto.optimization.GeneticOptimizer;
import com.selreto.optimization.GeneticOptimizerOptions;
import com.selreto.optimization.Objective;
import com.selreto.optimization.ObjectiveKind;
import com.selreto.optimization.OptimizerOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A short tour of the library's public API.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Build a network: Rain -> WetGrass, with a table on each node.
        Network network = new Network("Garden");
        // States are listed in index order, so No is index 0 and Yes is index 1; the value arrays
        // and the expression below follow that order.
        Node rain = new Node("Rain", new String[] {"No", "Yes"});
        Node wet = new Node("WetGrass", new String[] {"Dry", "Wet"});
        network.getNodes().add(rain);
        network.getNodes().add(wet);
        // The link is added before the tables are built. WetGrass's expression names Rain through
        // the alias r, which only fits once Rain is its parent.
        network.getLinks().add(new Link(rain, wet));

        // newDistribution gives a table for the node and copyFrom fills it in cell order, so Rain
        // = No gets 0.8 and Rain = Yes gets 0.2; setDistribution installs it.
        Table prior = (Table) rain.newDistribution();
        prior.copyFrom(new double[] {0.8, 0.2});
        rain.setDistribution(prior);

        // WetGrass's table from an expression, run once per cell with r and w the cell's states.
        rain.getVariables().get(0).setExpressionAlias("r");
        // The aliases r and w are how expression text names the two variables; the query function
        // near the end reuses w.
        wet.getVariables().get(0).setExpressionAlias("w");
        // The expression gives P(Wet | Yes) = 0.8, P(Dry | Yes) = 0.2, P(Wet | No) = 0.1 and P(Dry
        // | No) = 0.9, so each Rain state's two cells sum to 1, as a conditional table needs.
        wet.getDistributions().getExpressions().set(NodeDistributionKey.getDefault(), NodeDistributionKind.PROBABILITY,
                new TableExpression("if (r.Name == \"Yes\") { return w.Index == 1 ? 0.8 : 0.2; } return w.Index == 1 ? 0.1 : 0.9;"));
        // cpt is read after the expression is set and is multiplied by the prior next.
        Table cpt = (Table) wet.getDistribution();

        print(network);

        // The marginal of WetGrass: multiply the two tables, then sum Rain out.
        Table joint = (Table) prior.multiply(cpt);
        Table marginal = new Table(wet.getVariables().get(0));
        // The target table's only variable decides what is kept, so Rain is summed out: P(Dry) =
        // 0.72 + 0.04 = 0.76 at index 0 and P(Wet) = 0.08 + 0.16 = 0.24 at index 1.
        marginal.marginalize(joint);
        System.out.println("P(WetGrass) = " + marginal.get(0) + ", " + marginal.get(1));

        // Observe the grass wet.
        Evidence evidence = new DefaultEvidence(network);
        Variable wetGrass = wet.getVariables().get(0);
        // The state is looked up by name, so this is the Wet state of WetGrass; getState later
        // returns its index, 1, which the print turns back into the name.
        evidence.setState(wetGrass.getStates().get("Wet"));
        System.out.println("Evidence on WetGrass: " + evidence.getEvidenceType(wetGrass) + ", state "
                + wetGrass.getStates().get(evidence.getState(wetGrass)).getName());

        // Query P(Rain | WetGrass = Wet) and the log likelihood of the evidence by variable elimination.
        VariableEliminationInferenceFactory factory = new VariableEliminationInferenceFactory();
        // The engine has its own evidence, so the copy must come before the query for the query to
        // condition on WetGrass = Wet.
        Inference inference = factory.createInferenceEngine(network);
        inference.getEvidence().copy(evidence);
        Table rainGivenWet = new Table(rain.getVariables().get(0));
        // The query fills this table in place. By Bayes' rule it should hold P(Yes | Wet) = 0.16 /
        // 0.24 ≈ 0.667 and P(No | Wet) ≈ 0.333.
        inference.getQueryDistributions().add(rainGivenWet);
        QueryOptions options = factory.createQueryOptions();
        // With this flag set, the output also carries ln P(Wet) = ln 0.24 ≈ -1.427 next to the
        // posterior.
        options.setLogLikelihood(true);
        QueryOutput output = factory.createQueryOutput();
        inference.query(options, output);
        System.out.println("P(Rain | Wet) = " + rainGivenWet.get(0) + ", " + rainGivenWet.get(1)
                + "; log P(Wet) = " + output.getLogLikelihood());

        // Search for the evidence on Rain that maximizes P(WetGrass = Wet), with a genetic algorithm.
        GeneticOptimizerOptions search = new GeneticOptimizerOptions();
        // A fixed seed makes the genetic search repeat the same run each time.
        search.setSeed(1);
        search.setPopulationSize(10);
        search.setInferenceFactory(factory);
        Variable rainVariable = rain.getVariables().get(0);
        // The objective is the Wet state with MAXIMIZE, and Rain is the one design variable. Under
        // the model, Rain = Yes gives P(Wet) = 0.8 and Rain = No gives 0.1, so Yes is the maximum.
        OptimizerOutput best = new GeneticOptimizer().optimize(network,
                new Objective(wetGrass.getStates().get("Wet"), ObjectiveKind.MAXIMIZE),
                Collections.singletonList(new DesignVariable(rainVariable, 0.0, 1.0, false)), null, search);
        System.out.println("Best evidence: Rain=" + rainVariable.getStates().get(best.getEvidence().getState(rainVariable)).getName()
                + ", P(Wet) = " + best.getObjectiveValue());
        // How P(Rain = Yes | WetGrass = Wet) depends on the parameter P(Wet | Yes):
        // P(e, h) = alpha x + beta and P(e) = gamma x + delta.
        State yes = rain.getVariables().get(0).getStates().get("Yes");
        // Take x = P(Wet | Yes). Then P(Wet, Yes) = 0.2x and P(Wet) = 0.2x + 0.8 × 0.1, so for
        // this network alpha = 0.2, beta = 0, gamma = 0.2 and delta = 0.08. At x = 0.8 the
        // posterior is 0.16 / 0.24 ≈ 0.667.
        SensitivityFunctionOneWay sensitivity = new SensitivityToParameters(network, factory).oneWay(evidence, yes,
                new ParameterReference(wet, NodeDistributionKey.getDefault(), yes, wetGrass.getStates().get("Wet")));
        System.out.println(String.format("Sensitivity to P(Wet | Yes): alpha=%.4f beta=%.4f gamma=%.4f delta=%.4f, P(Yes | Wet)=%.4f",
                sensitivity.getAlpha(), sensitivity.getBeta(), sensitivity.getGamma(), sensitivity.getDelta(),
                sensitivity.getProbabilityHypothesisGivenEvidence()));

        // The same posterior from the default engine, the relevance tree, and the size of its largest clique.
        RelevanceTreeInferenceFactory treeFactory = new RelevanceTreeInferenceFactory();
        // A second engine from another factory gets the same evidence by copy and its own query
        // table, so its posterior can be printed beside the variable-elimination one.
        Inference tree = treeFactory.createInferenceEngine(network);
        tree.getEvidence().copy(evidence);
        Table treeRain = new Table(rain.getVariables().get(0));
        tree.getQueryDistributions().add(treeRain);
        tree.query(treeFactory.createQueryOptions(), treeFactory.createQueryOutput());
        System.out.println("Relevance tree: P(Rain | Wet) = " + treeRain.get(0) + ", " + treeRain.get(1)
                + "; variable elimination: " + rainGivenWet.get(0) + ", " + rainGivenWet.get(1));
        // TreeQuery is given the tree engine's own query tables and evidence, so it measures the
        // same query that engine just ran.
        System.out.println("Largest clique's parameters: " + TreeQuery.query(network, tree.getQueryDistributions(),
                tree.getEvidence(), new TreeQueryOptions()).getTreeWidth());

        // The same by the two approximate engines: loopy belief propagation, and likelihood
        // sampling with a fixed seed.
        LoopyBeliefInference loopy = new LoopyBeliefInference(network);
        // The approximate engines are built directly rather than from a factory, and each takes
        // its own option and output types.
        loopy.getEvidence().copy(evidence);
        Table loopyRain = new Table(rain.getVariables().get(0));
        loopy.getQueryDistributions().add(loopyRain);
        LoopyBeliefQueryOutput loopyOutput = new LoopyBeliefQueryOutput();
        // The output records a pass count, which is printed below next to the belief.
        loopy.query(new LoopyBeliefQueryOptions(), loopyOutput);

        LikelihoodSamplingInference sampling = new LikelihoodSamplingInference(network);
        sampling.getEvidence().copy(evidence);
        Table sampledRain = new Table(rain.getVariables().get(0));
        sampling.getQueryDistributions().add(sampledRain);
        LikelihoodSamplingQueryOptions samplingOptions = new LikelihoodSamplingQueryOptions();
        // With seed 1 the sampled estimate and its log likelihood come out the same on every run,
        // and the output echoes the seed.
        samplingOptions.setSeed(1);
        samplingOptions.setLogLikelihood(true);
        LikelihoodSamplingQueryOutput samplingOutput = new LikelihoodSamplingQueryOutput();
        sampling.query(samplingOptions, samplingOutput);

        // The exact figure is about 0.667; the approximate figures are printed beside it so their
        // gaps can be read off.
        System.out.println("P(Rain = Yes | Wet): exact " + rainGivenWet.get(1) + ", loopy belief " + loopyRain.get(1)
                + " (" + loopyOutput.getIndex() + " passes), sampling " + sampledRain.get(1) + " (log P(Wet) "
                + samplingOutput.getLogLikelihood() + ", seed " + samplingOutput.getSeed() + ")");

        // Is WetGrass d-connected to Rain without evidence? And ln P(WetGrass = Wet) as a log-likelihood baseline.
        System.out.println("WetGrass given no evidence: " + DSeparation.calculate(network, Collections.singletonList(rain),
                Collections.singletonList(wet), new DefaultEvidence(network), new DSeparationOptions())
                .getTestResults().get(0).getCategory());
        // The baseline under the model is ln P(WetGrass = Wet) = ln 0.24 ≈ -1.427116, computed
        // with the variable-elimination factory.
        LogLikelihoodAnalysisOptions analysis = new LogLikelihoodAnalysisOptions();
        analysis.setFactory(factory);
        System.out.println(String.format("Log-likelihood of WetGrass=Wet: %.6f", LogLikelihoodAnalysis.calculate(network,
                evidence, Collections.singletonList(wetGrass), analysis).getBaseline().getAllAnalyzedEvidence()));

        // A decision: take the umbrella or leave it, given a 0.3 chance of rain, with utility
        // U(Weather, Umbrella) = 70, 0, 20, 100. Single policy updating picks the best policy.
        Network decision = new Network("Umbrella");
        // Weather is a chance node with states Rain and Dry. Umbrella is a decision node whose two
        // states are added one by one, and U is a continuous utility node.
        Node weather = new Node("Weather", new String[] {"Rain", "Dry"});
        Node umbrella = new Node("Umbrella", VariableValueType.DISCRETE, VariableKind.DECISION);
        umbrella.getVariables().get(0).getStates().add(new State("Take"));
        umbrella.getVariables().get(0).getStates().add(new State("Leave"));
        // U's value type is continuous, so its distribution is a CLGaussian with U as its head,
        // whose table rows are the combinations of its discrete parents.
        Node utility = new Node("U", VariableValueType.CONTINUOUS, VariableKind.UTILITY);
        decision.getNodes().add(weather);
        decision.getNodes().add(umbrella);
        decision.getNodes().add(utility);
        decision.getLinks().add(new Link(weather, utility));
        // Both links point into U, so U's rows are indexed by Weather and Umbrella, 2 × 2 = 4
        // rows.
        decision.getLinks().add(new Link(umbrella, utility));
        Table chance = (Table) weather.newDistribution();
        chance.copyFrom(new double[] {0.3, 0.7});
        weather.setDistribution(chance);
        // The even policy is only a starting point; the query fills a separate policy table.
        Table initialPolicy = (Table) umbrella.newDistribution();
        initialPolicy.copyFrom(new double[] {0.5, 0.5});
        umbrella.setDistribution(initialPolicy);
        // Each row of a CLGaussian holds a mean and a covariance per head; U is the single head,
        // at index 0.
        CLGaussian payoff = (CLGaussian) utility.newDistribution();
        double[] payoffs = {70, 0, 20, 100};
        // Each row gets its utility as the mean and zero variance, so U is fixed at that value in
        // the row; the four values fill the four parent combinations.
        for (int row = 0; row < payoffs.length; row++) {
            payoff.setMean(row, 0, payoffs[row]);
            payoff.setVariance(row, 0, 0);
        }
        utility.setDistribution(payoff);
        Inference decide = factory.createInferenceEngine(decision);
        Table policy = new Table(umbrella.getVariables().get(0));
        // The mean of row 0 of this distribution over U is what is printed below as the expected
        // utility.
        CLGaussian expected = new CLGaussian(utility.getVariables().get(0));
        decide.getQueryDistributions().add(policy);
        decide.getQueryDistributions().add(expected);
        // Read the values as (Rain, Take), (Rain, Leave), (Dry, Take), (Dry, Leave), as the
        // comment above lists them. Then Take has expected utility 0.3 × 70 + 0.7 × 20 = 35 and
        // Leave has 0.3 × 0 + 0.7 × 100 = 70.
        decide.query(factory.createQueryOptions(), factory.createQueryOutput());
        System.out.println("Umbrella policy: Take " + policy.get(0) + ", Leave " + policy.get(1)
                + "; expected utility " + expected.getMean(0, 0));

        // Confounding: Z -> X, Z -> Y, X -> Y. Backdoor adjustment for Z gives the effect of
        // setting X, P(Y | do(X=T)); a plain engine that observes X=T gives P(Y | X=T).
        Network confounded = new Network("C");
        Node z = new Node("Z", new String[] {"F", "T"});
        Node x = new Node("X", new String[] {"F", "T"});
        Node y = new Node("Y", new String[] {"F", "T"});
        confounded.getNodes().add(z);
        confounded.getNodes().add(x);
        confounded.getNodes().add(y);
        confounded.getLinks().add(new Link(z, x));
        confounded.getLinks().add(new Link(z, y));
        confounded.getLinks().add(new Link(x, y));
        // The value counts follow the parents: Z has none and takes 2, X has Z and takes 4, and Y
        // has Z and X and takes 8.
        setTable(z, 0.6, 0.4);
        setTable(x, 0.8, 0.2, 0.3, 0.7);
        setTable(y, 0.9, 0.1, 0.6, 0.4, 0.5, 0.5, 0.2, 0.8);
        // Index 1 is the second state, T.
        State xTrue = x.getVariables().get(0).getStates().get(1);
        BackdoorInference backdoor = new BackdoorInference(confounded);
        // X = T is set as an intervention (DO), which cuts the Z → X link, so Z keeps its prior
        // 0.6 / 0.4 when Y is computed.
        backdoor.getEvidence().setState(xTrue, null, InterventionType.DO);
        Table doneY = new Table(y.getVariables().get(0));
        backdoor.getQueryDistributions().add(doneY);
        backdoor.query(new BackdoorQueryOptions(), new BackdoorQueryOutput());
        Inference observing = factory.createInferenceEngine(confounded);
        // Observing X = T instead updates Z through Z → X, and the changed Z reaches Y along Z →
        // Y, so the two printed figures can differ.
        observing.getEvidence().setState(xTrue);
        Table seenY = new Table(y.getVariables().get(0));
        observing.getQueryDistributions().add(seenY);
        observing.query(factory.createQueryOptions(), factory.createQueryOutput());
        System.out.println(String.format("P(Y=T | do(X=T)) = %.2f, P(Y=T | X=T) = %.2f", doneY.get(1), seenY.get(1)));

        // The backdoor criterion lists the adjustment sets of X -> Y; effects analysis sets X to
        // each of its states in turn.
        BackdoorCriterionOutput backdoorSets = (BackdoorCriterionOutput) new BackdoorCriterion(confounded).identify(
                Collections.singletonList(new CausalNode(x)), Collections.singletonList(new CausalNode(y)),
                new ArrayList<CausalNode>(), new BackdoorCriterionOptions());
        List<String> adjustment = new ArrayList<>();
        // Only the first adjustment set is printed. The one backdoor path from X to Y is X ← Z →
        // Y, which conditioning on Z blocks.
        for (AdjustmentSetNode node : backdoorSets.getSets().get(0).getNodes()) {
            adjustment.add(node.getNode().getName());
        }
        System.out.println("Backdoor adjustment set: " + adjustment);
        // TOTAL asks for the total effect. Each item pairs a state of X with Y's distribution
        // under it, whose cell 1 is Y = T.
        for (EffectsAnalysisOutputItem item : EffectsAnalysis.calculate(x.getVariables().get(0), y.getVariables().get(0),
                CausalEffectKind.TOTAL, null, factory, new EffectsAnalysisOptions()).getItems()) {
            System.out.println(String.format("Effect of X=%s: P(Y=T) = %.2f", item.getTreatmentState().getName(),
                    item.getOutcomeDistribution().getTable().get(1)));
        }

        // Save the network to a string and load it into a new one.
        Network loaded = new Network();
        // The loaded network is a fresh object built from the saved text, so the printed name and
        // cell come from the round trip. Cell 3 is the fourth cell of WetGrass's table, the one
        // the label calls P(Wet | Yes).
        loaded.loadFromString(network.saveToString());
        System.out.println("Loaded " + loaded.getName() + ": P(Wet | Yes) = "
                + loaded.getNodes().get("WetGrass").getDistribution().getTable().get(3));

        // Read cases from a data table; a null cell is a missing value.
        DataTable data = new DataTable();
        // Column names match the node names, and each VariableReference below pairs a column with
        // its variable.
        data.addColumn("Rain");
        data.addColumn("WetGrass");
        data.addRow("Yes", "Wet");
        data.addRow("No", "Dry");
        // The null Rain in this row sets no evidence on Rain, so printCase shows it as ?.
        data.addRow(null, "Wet");
        List<VariableReference> columns = new ArrayList<VariableReference>();
        columns.add(new VariableReference(rain.getVariables().get(0), "Rain"));
        columns.add(new VariableReference(wetGrass, "WetGrass"));
        // The reader factory binds the table and columns, create ties it to the network, and
        // executeReader opens the reader, which is closed after the loop.
        EvidenceReader reader = new DataTableEvidenceReaderCommandFactory(data, columns, new ReaderOptions(null), null)
                .create(network).executeReader();
        // Each read fills evidence with the next case and returns false after the last of the
        // three rows.
        while (reader.read(evidence, new DefaultReadOptions())) {
            printCase("Case:", evidence, columns);
        }
        reader.close();

        // Learn P(Rain) and P(WetGrass | Rain) from ten cases by expectation maximization.
        DataTable cases = new DataTable();
        cases.addColumn("Rain");
        cases.addColumn("WetGrass");
        // Four of the ten cases have Rain = Yes, and three of those are Wet. Of the six No cases,
        // one is Wet, four are Dry and one leaves WetGrass missing, which expectation maximization
        // has to fill in.
        String[][] rows = {{"Yes", "Wet"}, {"Yes", "Wet"}, {"Yes", "Dry"}, {"No", "Dry"}, {"No", "Dry"},
            {"No", "Dry"}, {"No", "Wet"}, {"No", "Dry"}, {"No", null}, {"Yes", "Wet"}};
        for (String[] row : rows) {
            // The cast passes the row array as the whole argument list rather than as a single
            // element.
            cases.addRow((Object[]) row);
        }
        ParameterLearningOptions learningOptions = new ParameterLearningOptions();
        learningOptions.getPriors().setDiscrete(0);
        learningOptions.setSeed(1);
        // Learning is given the command from create, not an opened reader. The tables printed
        // right after are the network's own tables once learning has run.
        ParameterLearningOutput learned = new ParameterLearning(network, factory).learn(
                new DataTableEvidenceReaderCommandFactory(cases, columns, new ReaderOptions(null), null).create(network),
                learningOptions);
        System.out.println("Learned from " + learned.getCaseCount() + " cases in " + learned.getIterationCount()
                + " iterations, log likelihood " + learned.getLogLikelihood() + ":");
        print(network);

        // Sample three cases from the network with a fixed seed.
        DataSampler sampler = new DataSampler(network);
        // Seed 42 makes the three sampled cases the same on every run; each call fills evidence
        // with one case.
        RandomDefault random = new RandomDefault(42);
        for (int i = 0; i < 3; i++) {
            sampler.takeSample(evidence, random, new DataSamplingOptions());
            printCase("Sampled case:", evidence, columns);
        }

        // Learn the Chow-Liu tree of a chain A -> B -> C from 1000 cases (counts in a, b, c order).
        Network chain = new Network("Chain");
        List<Node> chainNodes = new ArrayList<>();
        List<VariableReference> chainColumns = new ArrayList<>();
        DataTable chainCases = new DataTable();
        for (String name : new String[] {"A", "B", "C"}) {
            // State names are the lower-cased node name plus 0 or 1, such as a0 and a1, matching
            // the strings written into the rows below.
            Node node = new Node(name, new String[] {name.toLowerCase() + "0", name.toLowerCase() + "1"});
            chain.getNodes().add(node);
            chainNodes.add(node);
            chainColumns.add(new VariableReference(node.getVariables().get(0), name));
            chainCases.addColumn(name);
        }
        // counts[i] is the number of rows for the case whose bits in i give the states of A, B and
        // C.
        int[] counts = {360, 40, 10, 90, 90, 10, 40, 360};
        for (int i = 0; i < counts.length; i++) {
            for (int n = 0; n < counts[i]; n++) {
                // Bit 2 of i is A, bit 1 is B and bit 0 is C, so i = 5 (binary 101) gives 90 rows
                // of a1, b0, c1. The 1000 rows give pair counts of 400/100/100/400 for A–B,
                // 450/50/50/450 for B–C and 370/130/130/370 for A–C, and P(c0 | b0) = 0.9 for both
                // a0 and a1.
                chainCases.addRow("a" + (i >> 2), "b" + ((i >> 1) & 1), "c" + (i & 1));
            }
        }
        // Chow-Liu gets the reader factory itself rather than a created reader, together with the
        // nodes to connect.
        StructuralLearningOutput chowLiu = new ChowLiuStructuralLearning().learn(
                new DataTableEvidenceReaderCommandFactory(chainCases, chainColumns, new ReaderOptions(null), null),
                chainNodes, new ChowLiuStructuralLearningOptions());
        for (LinkOutput linkOutput : chowLiu.getLinkOutputs()) {
            System.out.println("Chow-Liu link: " + linkOutput.getLink().getFrom().getName() + " -> "
                    + linkOutput.getLink().getTo().getName());
        }

        // Search and score on the same cases, from no links: one link per dependent pair.
        chain.getLinks().clear();
        StructuralLearningOutput searched = new SearchStructuralLearning().learn(
                new DataTableEvidenceReaderCommandFactory(chainCases, chainColumns, new ReaderOptions(null), null),
                chainNodes, new SearchStructuralLearningOptions());
        for (LinkOutput linkOutput : searched.getLinkOutputs()) {
            System.out.println("Search link: " + linkOutput.getLink().getFrom().getName() + " -> "
                    + linkOutput.getLink().getTo().getName());
        }

        // A function node F whose query function reads P(WetGrass = Wet), under the learned tables,
        // from the query's results.
        Node f = new Node("F", VariableValueType.FUNCTION);
        // F is added after learning, so its function reads WetGrass under the learned tables.
        network.getNodes().add(f);
        // w is the alias set on WetGrass's variable at the start, and States.Get(1) is its Wet
        // state. The value comes from the query's results, so WetGrass's table has to be among the
        // query distributions, as it is next.
        f.getVariables().get(0).setFunction(new FunctionVariableExpression("return ctx.TableValue(w.States.Get(1));", ExpressionReturnType.DOUBLE));
        Inference functions = factory.createInferenceEngine(network);
        functions.getQueryDistributions().add(new Table(wetGrass));
        // This output is tied to F's variable and receives the function's value when the query
        // runs.
        QueryFunctionOutput pWet = new QueryFunctionOutput(f.getVariables().get(0));
        functions.getQueryFunctions().add(pWet);
        functions.query(factory.createQueryOptions(), factory.createQueryOutput());
        System.out.println("Query function F = P(WetGrass = Wet) = " + pWet.getValue());
    }

    /**
     * The values go into the new table in its cell order, one per cell, and the table then becomes
     * the node's distribution.
     */
    private static void setTable(Node node, double... values) {
        Table table = (Table) node.newDistribution();
        table.copyFrom(values);
        node.setDistribution(table);
    }

    /**
     * Builds one line per case, showing each column's variable with its evidence state name, or ?
     * when its evidence type is NONE.
     */
    private static void printCase(String title, Evidence evidence, List<VariableReference> columns) {
        StringBuilder line = new StringBuilder(title);
        for (VariableReference column : columns) {
            Variable variable = column.getVariable();
            line.append(' ').append(variable.getName()).append('=').append(evidence.getEvidenceType(variable) == EvidenceType.NONE
                    ? "?" : variable.getStates().get(evidence.getState(variable)).getName());
        }
        System.out.println(line);
    }

    /**
     * For each node, prints its table's sorted variables and then every cell in index order. For a
     * CLGaussian node the printed table is its discrete part.
     */
    private static void print(Network network) {
        for (Node node : network.getNodes()) {
            Table table = node.getDistribution().getTable();
            StringBuilder line = new StringBuilder(node.getName()).append(" over");
            for (VariableContext context : table.getSortedVariables()) {
                line.append(' ').append(context);
            }
            for (int i = 0; i < table.size(); i++) {
                line.append(i == 0 ? ": " : ", ").append(table.get(i));
            }
            System.out.println(line);
        }
    }
}
